// Stand-in for sp_core's AdventureApi (restricted only for players marked so).
package dev.ralvifen.spcore.api.adventure;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.level.ServerPlayer;

public final class AdventureApi {
    private static final Set<UUID> RESTRICTED = ConcurrentHashMap.newKeySet();

    public static boolean restricted(ServerPlayer player) { return RESTRICTED.contains(player.getUUID()); }

    /** Stand-in: marks or clears a player as inside a restricted area. */
    public static void mark(UUID player, boolean restricted) {
        if (restricted) RESTRICTED.add(player); else RESTRICTED.remove(player);
    }

    private AdventureApi() {}
}
