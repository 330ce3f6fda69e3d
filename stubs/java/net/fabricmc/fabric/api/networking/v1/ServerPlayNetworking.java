// Stand-in for Fabric API's server networking: payloads to the connected client go through the codec and the connection queue.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    public interface PlayPayloadHandler<T extends CustomPacketPayload> { void receive(T payload, Context context); }
    public record Context(MinecraftServer server, ServerPlayer player) {}

    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        Connection.SERVER_RECEIVERS.put(type.id(), handler);
    }

    /** True when this player's client is connected and listens on the type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return Connection.connected(player) && Connection.CLIENT_RECEIVERS.containsKey(type.id());
    }

    /** Players without a connected client get nothing. */
    @SuppressWarnings("unchecked")
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (!Connection.connected(player)) return;
        Connection.post(PayloadTypeRegistry.clientboundPlay(), payload, p -> {
            var handler = (net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.PlayPayloadHandler<CustomPacketPayload>) Connection.CLIENT_RECEIVERS.get(p.type().id());
            if (handler != null && Connection.uuid != null) handler.receive(p, new net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.Context(net.minecraft.client.Minecraft.getInstance()));
        });
    }
}
