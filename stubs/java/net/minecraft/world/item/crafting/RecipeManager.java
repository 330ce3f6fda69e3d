// Stand-in for Minecraft's RecipeManager: a small smelting table.
package net.minecraft.world.item.crafting;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public final class RecipeManager {
    private final Map<String, String> smelting = new LinkedHashMap<>(Map.of("raw_iron", "iron_ingot", "raw_gold", "gold_ingot", "raw_copper", "copper_ingot",
            "iron_ore", "iron_ingot", "gold_ore", "gold_ingot", "copper_ore", "copper_ingot", "ancient_debris", "netherite_scrap", "sand", "glass", "cobblestone", "stone"));
    public RecipeManager() {
        smelting.putAll(Map.of("potato", "baked_potato", "beef", "cooked_beef", "porkchop", "cooked_porkchop", "chicken", "cooked_chicken"));
        for (String wood : Blocks.WOODS) smelting.put(wood + "_log", "charcoal");
    }
    public Optional<RecipeHolder<SmeltingRecipe>> getRecipeFor(RecipeType<SmeltingRecipe> type, SingleRecipeInput input, Level level) {
        // Ignores the type and level and looks up the input's path, with the minecraft: prefix
        // removed, in a fixed table, unlike Minecraft's data-pack recipes.
        String result = smelting.get(BuiltInRegistries.ITEM.getKey(input.item().getItem()).toString().replace("minecraft:", ""));
        return result == null ? Optional.empty() : Optional.of(new RecipeHolder<>(new SmeltingRecipe(input.item().getItem(), BuiltInRegistries.ITEM.getValue(Identifier.parse(result)))));
    }
}
