// Stand-in for minecraft_mmorpg's recipe item lookup.
package dev.ralvifen.mmorpg.crafting;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class CraftRecipes {
    public static Item item(String id) { return BuiltInRegistries.ITEM.getValue(Identifier.parse(id)); }

    private CraftRecipes() {}
}
