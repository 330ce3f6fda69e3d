/*
 * Exposes PlayerList's save method through a Mixin invoker, so callers can run the server's
 * per-player save for one ServerPlayer.
 */
package dev.ralvifen.spshop.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(PlayerList.class)
public interface AuctionPlayerSaveAccess {
    @Invoker("save")
    void sp$saveAuctionPlayer(ServerPlayer player);
}
