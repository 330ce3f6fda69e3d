// Stand-in for Fabric API's payload type registry: the StreamCodec of each payload id, per direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry CLIENTBOUND = new PayloadTypeRegistry(), SERVERBOUND = new PayloadTypeRegistry();
    private final Map<Identifier, StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs = new HashMap<>();

    public static PayloadTypeRegistry clientboundPlay() { return CLIENTBOUND; }
    public static PayloadTypeRegistry serverboundPlay() { return SERVERBOUND; }

    /**
     * Fabric API's register returns the type paired with its codec; this one returns nothing.
     */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) throw new IllegalArgumentException("Payload already registered: " + type.id());
    }

    /** Encodes with the registered codec, as the connection does on send. */
    @SuppressWarnings("unchecked")
    public byte[] encode(CustomPacketPayload payload) {
        // Fabric API's registry has no encode or decode; these stand in for the codec step the
        // connection performs.
        var codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) codecs.get(payload.type().id());
        if (codec == null) throw new IllegalArgumentException("Unregistered payload: " + payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, payload);
        byte[] bytes = new byte[buf.readableBytes()];
        for (int i = 0; i < bytes.length; i++) bytes[i] = buf.readByte();
        return bytes;
    }

    /** Decodes bytes written by encode, as the receiving side does. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> T decode(CustomPacketPayload.Type<T> type, byte[] bytes) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        for (byte b : bytes) buf.writeByte(b);
        return ((StreamCodec<RegistryFriendlyByteBuf, T>) codecs.get(type.id())).decode(buf);
    }
}
