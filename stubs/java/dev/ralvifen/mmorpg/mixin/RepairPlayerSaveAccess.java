// Stand-in for minecraft_mmorpg's accessor mixin exposing PlayerList.save.
package dev.ralvifen.mmorpg.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(PlayerList.class)
public interface RepairPlayerSaveAccess {
    @Invoker("save")
    void sp$saveRepairPlayer(ServerPlayer player);
}
