// Stand-in for minecraft_mmorpg's enchanting (enhancement level component, eligibility).
package dev.ralvifen.mmorpg.enchanting;

import com.mojang.serialization.Codec;
import dev.ralvifen.mmorpg.MmorpgMod;
import dev.ralvifen.mmorpg.equipment.Equipment;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;

public final class Enchants {
    public static final DataComponentType<Integer> DATA = MmorpgMod.component("enhancement", Codec.INT);

    public static boolean eligible(ItemStack stack) { return Equipment.profile(stack) != null; }

    public static int level(ItemStack stack) { Integer l = stack.get(DATA); return l == null ? 0 : l; }

    private Enchants() {}
}
