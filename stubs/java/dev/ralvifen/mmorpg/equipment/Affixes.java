// Stand-in for minecraft_mmorpg's affixes (rolled rarity and item level as components).
package dev.ralvifen.mmorpg.equipment;

import com.mojang.serialization.Codec;
import dev.ralvifen.mmorpg.MmorpgMod;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class Affixes {
    /** Stored as "RARITY:seed". */
    public static final DataComponentType<AffixRules.Roll> DATA = MmorpgMod.component("affixes", Codec.STRING.xmap(
            s -> new AffixRules.Roll(AffixRules.Rarity.valueOf(s.substring(0, s.indexOf(':'))), Long.parseLong(s.substring(s.indexOf(':') + 1))),
            r -> r.rarity().name() + ":" + r.seed()));
    public static final DataComponentType<Integer> DURABILITY_BASE = MmorpgMod.component("durability_base", Codec.INT);

    public static ItemStack create(Item item, AffixRules.Rarity rarity, long seed, int itemLevel) {
        ItemStack stack = new ItemStack(item);
        stack.set(DATA, new AffixRules.Roll(rarity, seed));
        stack.set(Equipment.DATA, new Equipment.Data(itemLevel));
        return stack;
    }

    public static AffixRules.Roll data(ItemStack stack) { return stack.get(DATA); }

    private Affixes() {}
}
