// Stand-in for Minecraft's GuiEventListener: a focusable screen child.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    void setFocused(boolean focused);

    boolean isFocused();
}
