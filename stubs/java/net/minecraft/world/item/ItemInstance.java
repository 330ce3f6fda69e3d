// Stand-in for Minecraft's ItemInstance (what an ItemStack offers to read-only callers).
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentType;

public interface ItemInstance {
    <T> T get(DataComponentType<T> type);
}
