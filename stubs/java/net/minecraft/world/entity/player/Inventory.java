// Stand-in for Minecraft's player Inventory: 36 main slots, 4 armor (36-39: feet..head), offhand (40).
package net.minecraft.world.entity.player;

import java.util.Arrays;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int SLOT_OFFHAND = 40;
    private final ItemStack[] items = new ItemStack[41];
    private int selected;

    public Inventory() { clearContent(); }

    public int getContainerSize() { return items.length; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack stack) { items[slot] = stack; }
    public int getSelectedSlot() { return selected; }
    public void setSelectedSlot(int slot) { selected = slot; }
    public void clearContent() { Arrays.fill(items, ItemStack.EMPTY); }
    public void setChanged() {}

    /** Merges into matching stacks, then empty main slots; the stack shrinks by what fit. True if all fit. */
    public boolean add(ItemStack stack) {
        // Merging starts at slot 0 here, while Minecraft first tries the selected slot and the
        // offhand.
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < 36 && !stack.isEmpty(); i++) {
                ItemStack s = items[i];
                if (pass == 0 && !s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack) && s.getCount() < s.getMaxStackSize()) {
                    int n = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
                    s.grow(n); stack.shrink(n);
                } else if (pass == 1 && s.isEmpty()) {
                    int n = Math.min(stack.getCount(), stack.getMaxStackSize());
                    items[i] = stack.copyWithCount(n); stack.shrink(n);
                }
            }
        }
        return stack.isEmpty();
    }
}
