// Stand-in for Minecraft's ServerPlayer: game mode, connection, received system messages (chat) and respawn copy.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    /** System messages and command feedback received, oldest first; the launcher prints and clears them. */
    public final List<Component> chat = new ArrayList<>();

    public ServerPlayer(ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name);
        gameMode = new ServerPlayerGameMode(this);
    }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }

    public void sendSystemMessage(Component message) { chat.add(message); }
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(level().getServer(), this); }

    @Override public boolean isCreative() { return gameMode.isCreative(); }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    /** Copies the old player onto this respawned one: game mode and tags always, inventory and place only when alive. */
    public void restoreFrom(ServerPlayer old, boolean alive) {
        gameMode.changeGameModeForPlayer(old.gameMode.getGameModeForPlayer());
        entityTags().addAll(old.entityTags());
        if (alive) {
            for (int i = 0; i < getInventory().getContainerSize(); i++) getInventory().setItem(i, old.getInventory().getItem(i));
            getInventory().setSelectedSlot(old.getInventory().getSelectedSlot());
            setPos(old.getX(), old.getY(), old.getZ());
        }
    }
}
