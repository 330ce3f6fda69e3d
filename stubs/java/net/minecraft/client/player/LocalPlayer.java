// Stand-in for Minecraft's client player: mirrors the connected ServerPlayer (copies of its items, onGround) and holds the connection.
package net.minecraft.client.player;

import java.util.UUID;
import net.fabricmc.fabric.impl.Connection;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public final class LocalPlayer {
    public final ClientPacketListener connection = new ClientPacketListener();
    private final UUID uuid;

    public LocalPlayer(UUID uuid) { this.uuid = uuid; }

    public UUID getUUID() { return uuid; }

    public boolean onGround() { return Connection.player().onGround(); }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return Connection.player().getItemBySlot(slot).copy(); }
}
