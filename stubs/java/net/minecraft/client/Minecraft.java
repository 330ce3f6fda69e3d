// Stand-in for Minecraft's client: one instance holding the GUI, the client player and level, options and font (no renderer).
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;

public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public final Gui gui = new Gui();
    public final Options options = new Options();
    public final Font font = new Font();
    /** Set by the launcher while connected. */
    public LocalPlayer player;
    public ClientLevel level;

    public static Minecraft getInstance() { return INSTANCE; }

    public ClientPacketListener getConnection() { return player == null ? null : player.connection; }
}
