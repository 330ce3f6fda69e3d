// Stand-in for minecraft_mmorpg's anvil economy (repair count component).
package dev.ralvifen.mmorpg.economy;

import com.mojang.serialization.Codec;
import dev.ralvifen.mmorpg.MmorpgMod;
import net.minecraft.core.component.DataComponentType;

public final class AnvilEconomy {
    public static final DataComponentType<Integer> REPAIRS = MmorpgMod.component("repairs", Codec.INT);

    private AnvilEconomy() {}
}
