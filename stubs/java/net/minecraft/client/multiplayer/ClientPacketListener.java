// Stand-in for Minecraft's client connection: a typed command runs on the integrated server as the connected player.
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.impl.Connection;
import net.minecraft.server.level.ServerPlayer;

public final class ClientPacketListener {
    public void sendCommand(String command) {
        ServerPlayer player = Connection.player();
        if (player != null) Connection.server.runCommand(player.createCommandSourceStack(), command);
    }
}
