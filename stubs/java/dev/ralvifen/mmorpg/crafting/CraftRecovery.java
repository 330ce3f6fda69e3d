// Stand-in for minecraft_mmorpg's craft recovery: pending while world/minecraft_mmorpg/recovery/<uuid>.json exists.
package dev.ralvifen.mmorpg.crafting;

import java.nio.file.Files;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public final class CraftRecovery {
    public static boolean pending(ServerPlayer player) {
        return Files.exists(player.level().getServer().getWorldPath(LevelResource.ROOT)
                .resolve("minecraft_mmorpg/recovery/" + player.getUUID() + ".json"));
    }

    private CraftRecovery() {}
}
