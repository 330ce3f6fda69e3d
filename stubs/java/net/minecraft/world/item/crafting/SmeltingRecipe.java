// Stand-in for Minecraft's SmeltingRecipe: one input item gives one result item.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record SmeltingRecipe(Item input, Item result) {
    public ItemStack assemble(SingleRecipeInput in) { return new ItemStack(result); }
}
