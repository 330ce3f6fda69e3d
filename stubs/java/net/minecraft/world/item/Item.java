// Stand-in for Minecraft's Item: its properties (stack size, durability, slot, attributes) come from its id.
package net.minecraft.world.item;

import java.util.Map;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

public class Item implements ItemLike {
    private Map<DataComponentType<?>, Object> components;

    public Item asItem() { return this; }
    String path() { return BuiltInRegistries.ITEM.getKey(this).getPath(); }
    /** The components every stack of this item starts with. */
    public Map<DataComponentType<?>, Object> components() {
        if (components == null) components = Items.defaults(path());
        return components;
    }
    public int getDefaultMaxStackSize() { return Items.maxStackSize(path(), components()); }
    public Component getName() { return Component.literal(Items.title(path())); }
    /** A pickaxe, axe, shovel or hoe of a high enough tier for the block. */
    public boolean isCorrectToolForDrops(BlockState state) {
        String p = path(), tool = state.getBlock().tool();
        return !tool.isEmpty() && p.endsWith("_" + tool) && Items.tier(p) >= state.getBlock().requiredTier();
    }
    @Override public String toString() { return BuiltInRegistries.ITEM.getKey(this).toString(); }
}
