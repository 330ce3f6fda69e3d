// Stand-in plumbing for Fabric networking: the one client connection to the integrated server; payloads travel as bytes through a queue the launcher flushes.
package net.fabricmc.fabric.impl;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class Connection {
    public static final Map<Identifier, Object> SERVER_RECEIVERS = new HashMap<>(), CLIENT_RECEIVERS = new HashMap<>();
    private static final ArrayDeque<Runnable> QUEUE = new ArrayDeque<>();
    /** Set by the launcher while the client is connected. */
    public static MinecraftServer server;
    public static UUID uuid;

    /** The connected player as the server currently holds it, or null. */
    public static ServerPlayer player() {
        return server == null || uuid == null ? null : server.getPlayerList().getPlayer(uuid);
    }

    public static boolean connected(ServerPlayer player) { return uuid != null && player.getUUID().equals(uuid); }

    /** Encodes now and queues decoding plus delivery. */
    public static <T extends CustomPacketPayload> void post(PayloadTypeRegistry registry, T payload, Consumer<T> deliver) {
        byte[] bytes = registry.encode(payload);
        @SuppressWarnings("unchecked") CustomPacketPayload.Type<T> type = (CustomPacketPayload.Type<T>) payload.type();
        QUEUE.add(() -> deliver.accept(registry.decode(type, bytes)));
    }

    /** Delivers queued payloads (and those their handlers send) until none is left. */
    public static void flush() {
        for (int n = 0; !QUEUE.isEmpty(); n++) {
            if (n > 100_000) throw new IllegalStateException("Payloads keep bouncing between client and server");
            try { QUEUE.poll().run(); } catch (RuntimeException e) { e.printStackTrace(); }
        }
    }

    public static void close() { QUEUE.clear(); server = null; uuid = null; }

    private Connection() {}
}
