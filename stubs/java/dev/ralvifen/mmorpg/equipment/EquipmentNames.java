// Stand-in for minecraft_mmorpg's equipment names (rarity prefix).
package dev.ralvifen.mmorpg.equipment;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class EquipmentNames {
    /** For example "Rare Iron Sword"; stacks without a roll keep their hover name. */
    public static Component display(ItemStack stack) {
        AffixRules.Roll roll = Affixes.data(stack);
        if (roll == null) return stack.getHoverName();
        String r = roll.rarity().name();
        return Component.literal(r.charAt(0) + r.substring(1).toLowerCase() + " " + stack.getHoverName().getString());
    }

    private EquipmentNames() {}
}
