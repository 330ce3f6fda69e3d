// Stand-in for Minecraft's DataComponentType: a component kind, saved by its registry id when it has a codec.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

public final class DataComponentType<T> {
    private final Codec<T> codec;
    private DataComponentType(Codec<T> codec) { this.codec = codec; }
    /** Null when the component is never saved. */
    public Codec<T> codec() { return codec; }
    public static <T> Builder<T> builder() { return new Builder<>(); }
    /** Build one, then register it in BuiltInRegistries.DATA_COMPONENT_TYPE. */
    public static final class Builder<T> {
        private Codec<T> codec;
        public Builder<T> persistent(Codec<T> codec) { this.codec = codec; return this; }
        public DataComponentType<T> build() { return new DataComponentType<>(codec); }
    }
}
