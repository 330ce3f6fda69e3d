// Stand-in for sp_core's RolePermissions (operators hold every node; others all but *.admin).
package dev.ralvifen.spcore.permissions;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class RolePermissions {
    public static boolean has(ServerPlayer player, String node) {
        if (player.level().getServer().getPlayerList().isOp(player.getUUID())) return true;
        return !node.endsWith(".admin");
    }

    /** Passes the console (any source without a player) and players holding the node. */
    public static boolean consoleOrRole(CommandSourceStack source, String node) {
        ServerPlayer player = source.getPlayer();
        return player == null || has(player, node);
    }

    private RolePermissions() {}
}
