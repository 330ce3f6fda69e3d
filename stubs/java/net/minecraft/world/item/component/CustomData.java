// Stand-in for Minecraft's CustomData: a CompoundTag held by a stack, saved as a JSON object.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.CompoundTag;

public record CustomData(CompoundTag tag) {
    public static final Codec<CustomData> CODEC = Codec.of(d -> d.tag.toJson(), j -> new CustomData(CompoundTag.fromJson(j.getAsJsonObject())));
    public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }
    public CompoundTag copyTag() { return tag.copy(); }
}
