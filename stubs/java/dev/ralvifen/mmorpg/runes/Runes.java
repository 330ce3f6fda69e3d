// Stand-in for minecraft_mmorpg's runes (inserted rune ids component).
package dev.ralvifen.mmorpg.runes;

import com.mojang.serialization.Codec;
import dev.ralvifen.mmorpg.MmorpgMod;
import java.util.List;
import net.minecraft.core.component.DataComponentType;

public final class Runes {
    public static final DataComponentType<List<String>> DATA = MmorpgMod.component("runes", Codec.STRING.listOf());

    private Runes() {}
}
