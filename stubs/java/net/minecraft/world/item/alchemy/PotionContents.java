// Stand-in for Minecraft's PotionContents: the potion in a potion item, saved by id.
package net.minecraft.world.item.alchemy;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Holds only the potion, while Minecraft's component also carries a custom color, custom effects
 * and a custom name.
 */
public record PotionContents(Holder<Potion> potion) {
    public static final PotionContents EMPTY = new PotionContents(null);
    public static final Codec<PotionContents> CODEC = Codec.STRING.xmap(
            id -> id.isEmpty() ? EMPTY : new PotionContents(BuiltInRegistries.POTION.get(Identifier.parse(id)).orElseThrow(() -> new IllegalArgumentException("Unknown potion " + id))),
            c -> c.potion == null ? "" : c.id().toString());
    public Identifier id() { return BuiltInRegistries.POTION.getKey(potion.value()); }
    public static ItemStack createItemStack(Item item, Holder<Potion> potion) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(potion));
        return stack;
    }
}
