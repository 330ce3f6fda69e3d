// Stand-in for minecraft_mmorpg's equipment sets (set id component).
package dev.ralvifen.mmorpg.sets;

import com.mojang.serialization.Codec;
import dev.ralvifen.mmorpg.MmorpgMod;
import net.minecraft.core.component.DataComponentType;

public final class SetEquipment {
    public static final DataComponentType<String> DATA = MmorpgMod.component("set", Codec.STRING);

    private SetEquipment() {}
}
