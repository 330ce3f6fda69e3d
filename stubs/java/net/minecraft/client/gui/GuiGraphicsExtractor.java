// Stand-in for Minecraft's GuiGraphicsExtractor: draws nothing, records the strings handed to text/centeredText.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public final class GuiGraphicsExtractor {
    /** Every string drawn, in order. */
    public final List<String> strings = new ArrayList<>();
    /** Every item drawn, in order (the launcher lists them for the HUD). */
    public final List<ItemStack> items = new ArrayList<>();
    private final Pose pose = new Pose();

    /**
     * Fixed at 960 by 540 here, unlike Minecraft, where the GUI size follows the window size and
     * the GUI scale.
     */
    public int guiWidth() { return Gui.WIDTH; }
    public int guiHeight() { return Gui.HEIGHT; }

    /**
     * The text methods only record the string here, dropping position and color, where Minecraft
     * draws it.
     */
    public void text(Font font, String text, int x, int y, int color) { strings.add(text); }
    public void text(Font font, Component text, int x, int y, int color) { strings.add(text.getString()); }
    public void text(Font font, FormattedCharSequence text, int x, int y, int color) { strings.add(text.text()); }
    public void centeredText(Font font, String text, int x, int y, int color) { strings.add(text); }
    public void centeredText(Font font, Component text, int x, int y, int color) { strings.add(text.getString()); }

    /**
     * Nothing is drawn or recorded for fills, scissors or tooltips here, unlike Minecraft, which
     * fills the rectangle, clips and shows tooltips.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {}
    public void item(ItemStack stack, int x, int y) { items.add(stack); }
    public void itemDecorations(Font font, ItemStack stack, int x, int y) {}
    public void enableScissor(int x1, int y1, int x2, int y2) {}
    public void disableScissor() {}
    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {}
    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {}
    public void tooltip(Font font, List<ClientTooltipComponent> lines, int x, int y, DefaultTooltipPositioner positioner, Identifier background, boolean focused) {}

    public Pose pose() { return pose; }

    /** The transform stack; nothing is rendered, so it keeps nothing. */
    public static final class Pose {
        public void pushMatrix() {}
        public void popMatrix() {}
        public void translate(float x, float y) {}
        public void scale(float s) {}
        public void scale(float x, float y) {}
    }
}
