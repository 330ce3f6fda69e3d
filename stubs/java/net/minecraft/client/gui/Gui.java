// Stand-in for Minecraft's in-game GUI: holds the open screen and initialises it at a fixed GUI size.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class Gui {
    public static final int WIDTH = 960, HEIGHT = 540;
    private Screen screen;

    public Screen screen() { return screen; }

    public void setScreen(Screen next) {
        screen = next;
        if (next != null) next.init(Minecraft.getInstance(), WIDTH, HEIGHT);
    }
}
