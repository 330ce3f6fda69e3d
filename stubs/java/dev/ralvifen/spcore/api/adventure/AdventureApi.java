// Stand-in for sp_core's AdventureApi (the stand-in has no restricted areas, so no player is restricted).
package dev.ralvifen.spcore.api.adventure;

import net.minecraft.server.level.ServerPlayer;

public final class AdventureApi {
    public static boolean restricted(ServerPlayer player) { return false; }

    private AdventureApi() {}
}
