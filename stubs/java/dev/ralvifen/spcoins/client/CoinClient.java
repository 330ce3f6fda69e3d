// Stand-in for sp_coins' client balance (follows the client player's balance).
package dev.ralvifen.spcoins.client;

import dev.ralvifen.spcoins.CoinsApi;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;

public final class CoinClient {
    public static long balance;

    /** Called by the stand-in CoinsApi each server tick and after each change (one JVM). */
    public static void sync(MinecraftServer server) {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.player != null) balance = CoinsApi.balance(server, mc.player.getUUID());
    }

    private CoinClient() {}
}
