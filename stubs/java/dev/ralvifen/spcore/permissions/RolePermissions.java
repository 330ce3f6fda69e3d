// Stand-in for sp_core's RolePermissions (operators hold every node; others all but *.admin, less revoked).
package dev.ralvifen.spcore.permissions;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class RolePermissions {
    private static final Set<String> REVOKED = new HashSet<>();

    public static synchronized boolean has(ServerPlayer player, String node) {
        if (player.level().getServer().getPlayerList().isOp(player.getUUID())) return true;
        return !node.endsWith(".admin") && !REVOKED.contains(player.getUUID() + " " + node);
    }

    /** Passes the console (any source without a player) and players holding the node. */
    public static boolean consoleOrRole(CommandSourceStack source, String node) {
        ServerPlayer player = source.getPlayer();
        return player == null || has(player, node);
    }

    /** Stand-in: takes a node away from a non-operator player. */
    public static synchronized void revoke(UUID player, String node) { REVOKED.add(player + " " + node); }

    /** Stand-in: gives a revoked node back. */
    public static synchronized void grant(UUID player, String node) { REVOKED.remove(player + " " + node); }

    private RolePermissions() {}
}
