// Stand-in for minecraft_mmorpg's augmentation (components and the weapon test).
package dev.ralvifen.mmorpg.augmentation;

import com.mojang.serialization.Codec;
import dev.ralvifen.mmorpg.MmorpgMod;
import dev.ralvifen.mmorpg.equipment.Equipment;
import dev.ralvifen.mmorpg.equipment.Requirements;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;

public final class Augmentation {
    public static final DataComponentType<Integer> DATA = MmorpgMod.component("augmentation", Codec.INT);
    public static final DataComponentType<Integer> STONE_LEVEL = MmorpgMod.component("stone_level", Codec.INT);

    public static boolean weapon(ItemStack stack) { return Equipment.profile(stack) == Requirements.Profile.WEAPON; }

    private Augmentation() {}
}
