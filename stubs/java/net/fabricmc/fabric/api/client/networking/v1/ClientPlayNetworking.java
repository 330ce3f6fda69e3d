// Stand-in for Fabric API's client networking: payloads to the integrated server go through the codec and the connection queue.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.impl.Connection;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
    public interface PlayPayloadHandler<T extends CustomPacketPayload> { void receive(T payload, Context context); }
    /**
     * Fabric API's context also gives the player and a response sender.
     */
    public record Context(Minecraft client) {}

    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        // Replaces an earlier handler for the id; Fabric API keeps it and returns false.
        Connection.CLIENT_RECEIVERS.put(type.id(), handler);
    }

    /** True when connected and the server listens on the type. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return Connection.uuid != null && Connection.SERVER_RECEIVERS.containsKey(type.id());
    }

    @SuppressWarnings("unchecked")
    public static void send(CustomPacketPayload payload) {
        if (Connection.uuid == null) throw new IllegalStateException("Not connected");
        Connection.post(PayloadTypeRegistry.serverboundPlay(), payload, p -> {
            var handler = (ServerPlayNetworking.PlayPayloadHandler<CustomPacketPayload>) Connection.SERVER_RECEIVERS.get(p.type().id());
            var player = Connection.player();
            if (handler != null && player != null) handler.receive(p, new ServerPlayNetworking.Context(Connection.server, player));
        });
    }
}
