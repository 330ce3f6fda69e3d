// Stand-in for minecraft_mmorpg's crafting inventory: 36 player slots plus an 18-slot backpack.
package dev.ralvifen.mmorpg.crafting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class CraftInventory {
    public static final int SIZE = 54;
    private static final Map<UUID, List<ItemStack>> BACKPACKS = new ConcurrentHashMap<>();

    /** Stand-in: the player's 18 backpack slots (live list). */
    public static List<ItemStack> backpack(ServerPlayer player) {
        return BACKPACKS.computeIfAbsent(player.getUUID(), k -> Collections.synchronizedList(new ArrayList<>(Collections.nCopies(18, ItemStack.EMPTY))));
    }

    public static List<ItemStack> snapshot(ServerPlayer player) {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < 36; i++) items.add(player.getInventory().getItem(i).copy());
        for (ItemStack s : backpack(player)) items.add(s.copy());
        return items;
    }

    public static void apply(ServerPlayer player, List<ItemStack> items) {
        if (items.size() != SIZE) throw new IllegalArgumentException("Invalid inventory snapshot");
        for (int i = 0; i < 36; i++) player.getInventory().setItem(i, items.get(i).copy());
        List<ItemStack> pack = backpack(player);
        for (int i = 0; i < 18; i++) pack.set(i, items.get(36 + i).copy());
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
    }

    /** Tops up matching stacks, then fills empty slots; false when something does not fit. */
    public static boolean insert(List<ItemStack> slots, List<ItemStack> items) {
        for (ItemStack original : items) {
            ItemStack left = original.copy();
            for (int i = 0; i < slots.size() && !left.isEmpty(); i++) {
                ItemStack slot = slots.get(i);
                if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, left)) {
                    int n = Math.min(left.getCount(), slot.getMaxStackSize() - slot.getCount());
                    slot.grow(n); left.shrink(n);
                }
            }
            for (int i = 0; i < slots.size() && !left.isEmpty(); i++) if (slots.get(i).isEmpty()) {
                int n = Math.min(left.getCount(), left.getMaxStackSize());
                slots.set(i, left.copyWithCount(n)); left.shrink(n);
            }
            if (!left.isEmpty()) return false;
        }
        return true;
    }

    private CraftInventory() {}
}
