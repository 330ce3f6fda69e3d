// Stand-in for minecraft_mmorpg's equipment (item level component, profile, requirements).
package dev.ralvifen.mmorpg.equipment;

import com.mojang.serialization.Codec;
import dev.ralvifen.mmorpg.MmorpgMod;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

public final class Equipment {
    public record Data(int itemLevel) {}

    public static final DataComponentType<Data> DATA = MmorpgMod.component("equipment", Codec.INT.xmap(Data::new, Data::itemLevel));

    /** Armor when equippable, a weapon or tool when damageable, otherwise null. */
    public static Requirements.Profile profile(ItemStack stack) {
        if (stack.isEmpty()) return null;
        if (stack.has(DataComponents.EQUIPPABLE)) return Requirements.Profile.ARMOR;
        if (!stack.isDamageableItem()) return null;
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        return id.matches(".*:(.*_sword|.*_spear|bow|crossbow|trident|mace)") ? Requirements.Profile.WEAPON : Requirements.Profile.TOOL;
    }

    /** The equip level is the item level; null for items without equipment data. */
    public static Requirements requirements(ItemStack stack) {
        Data data = stack.get(DATA);
        return data == null ? null : new Requirements(data.itemLevel());
    }

    private Equipment() {}
}
