// Stand-in for Minecraft's Component: plain text.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import net.minecraft.util.FormattedCharSequence;

public interface Component {
    /**
     * Encodes only the plain string, dropping any style Minecraft's codec would keep.
     */
    Codec<Component> CODEC = Codec.STRING.xmap(Component::literal, Component::getString);
    String getString();
    static MutableComponent literal(String text) { return new MutableComponent(text); }
    default MutableComponent copy() { return new MutableComponent(getString()); }
    default FormattedCharSequence getVisualOrderText() { String s = getString(); return () -> s; }
}
