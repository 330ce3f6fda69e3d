// Stand-in for sp_core's GameplayApi (records the emitted gameplay events).
package dev.ralvifen.spcore.api.quests;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.level.ServerPlayer;

public final class GameplayApi {
    public record Event(UUID player, String id) {}

    /** Stand-in: every emitted event, in order. */
    public static final List<Event> EVENTS = new CopyOnWriteArrayList<>();

    public static void emit(ServerPlayer player, String id) { EVENTS.add(new Event(player.getUUID(), id)); }

    private GameplayApi() {}
}
