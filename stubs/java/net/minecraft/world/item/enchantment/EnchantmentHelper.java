// Stand-in for Minecraft's EnchantmentHelper.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemInstance;

public final class EnchantmentHelper {
    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemInstance stack) {
        ItemEnchantments e = stack.get(DataComponents.ENCHANTMENTS);
        return e == null ? 0 : e.getLevel(enchantment);
    }
    private EnchantmentHelper() {}
}
