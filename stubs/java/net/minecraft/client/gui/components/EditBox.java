// Stand-in for Minecraft's EditBox: a value capped at a max length, a responder told of changes, a hint.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (next.equals(value)) return;
        value = next;
        if (responder != null) responder.accept(value);
    }

    public void setMaxLength(int max) {
        maxLength = max;
        if (value.length() > max) setValue(value);
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void setHint(Component hint) { this.hint = hint; }

    /**
     * Only the value or the hint is recorded here; Minecraft also draws the box border, the text
     * cursor and any selection.
     */
    @Override protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        if (value.isEmpty() && hint != null && !isFocused()) g.text(font, hint, getX() + 4, getY() + (getHeight() - 8) / 2, 0xFF707070);
        else g.text(font, font.plainSubstrByWidth(value, getWidth() - 8), getX() + 4, getY() + (getHeight() - 8) / 2, 0xFFE0E0E0);
    }
}
