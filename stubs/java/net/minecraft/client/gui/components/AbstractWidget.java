// Stand-in for Minecraft's AbstractWidget: position, size, message, active/visible, focus, tooltip.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements GuiEventListener {
    /**
     * Position and size are fixed at construction here, unlike Minecraft, where a widget can be
     * moved and resized after it is built.
     */
    private final int x, y, width, height;
    private final Component message;
    public boolean active = true;
    public boolean visible = true;
    private boolean hovered, focused;
    private Tooltip tooltip;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x; this.y = y; this.width = width; this.height = height; this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public Component getMessage() { return message; }
    /**
     * The tooltip is only stored here and never shown, unlike Minecraft, which displays it while
     * the widget is hovered or focused.
     */
    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }
    public boolean isHoveredOrFocused() { return hovered || focused; }
    @Override public boolean isFocused() { return focused; }
    @Override public void setFocused(boolean focused) { this.focused = focused; }

    public final void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        if (!visible) return;
        hovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        extractContents(g, mouseX, mouseY, delta);
    }

    protected abstract void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta);
}
