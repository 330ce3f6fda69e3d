/*
 * Adapts shop item handling to whether the minecraft_mmorpg mod is loaded, asking rpg() on each
 * call and sending work to the nested Rpg class when it is present or to plain inventory logic
 * when it is not. Inventories are handled as a 54-slot list: snapshot builds it, insert changes
 * it, and apply writes it back to the player. Without the mod only slots 0 to 35 map to the real
 * inventory. The name, requiredLevel and details methods give display data, and preview copies the
 * mod's item data between stacks.
 */
package dev.ralvifen.spshop;

import dev.ralvifen.mmorpg.augmentation.Augmentation;
import dev.ralvifen.mmorpg.crafting.CraftInventory;
import dev.ralvifen.mmorpg.economy.AnvilEconomy;
import dev.ralvifen.mmorpg.enchanting.Enchants;
import dev.ralvifen.mmorpg.equipment.AffixRules;
import dev.ralvifen.mmorpg.equipment.Affixes;
import dev.ralvifen.mmorpg.equipment.Equipment;
import dev.ralvifen.mmorpg.equipment.EquipmentNames;
import dev.ralvifen.mmorpg.equipment.Requirements;
import dev.ralvifen.mmorpg.runes.Runes;
import dev.ralvifen.mmorpg.sets.SetEquipment;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class ShopItems {
    /**
     * Without the mod, rarity is PLAIN and level and enhancement are 0; the category Equipment can
     * only come from the mod path.
     */
    public record Details(String rarity, int level, int enhancement, String category) {}

    public static boolean rpg() {
        return FabricLoader.getInstance().isModLoaded("minecraft_mmorpg");
    }

    public static Component name(ItemStack stack) {
        return rpg() ? Rpg.name(stack) : stack.getHoverName();
    }

    public static int requiredLevel(ItemStack stack) {
        return rpg() ? Rpg.required(stack) : 0;
    }

    /**
     * Decided the same way whether or not the mod is loaded.
     */
    public static boolean equipment(ItemStack stack) {
        return stack.isDamageableItem() || stack.has(DataComponents.EQUIPPABLE);
    }

    public static Details details(ItemStack stack) {
        return rpg()
                ? Rpg.details(stack)
                : new Details(
                        "PLAIN", 0, 0, stack.has(DataComponents.EQUIPPABLE) ? "Armor" : stack.isDamageableItem() ? "Weapons" : "Materials"
                );
    }

    public static List<ItemStack> snapshot(ServerPlayer player) {
        if (rpg()) return Rpg.snapshot(player);
        ArrayList<ItemStack> items = new ArrayList<>();
        // Slots 36 to 53 are empty placeholders so the list has the same 54-slot shape as the
        // mod's snapshot; the copies keep later edits away from the live inventory until apply.
        for (int i = 0; i < 54; i++) items.add(i < 36 ? player.getInventory().getItem(i).copy() : ItemStack.EMPTY);
        return items;
    }

    public static void apply(ServerPlayer player, List<ItemStack> items) {
        if (rpg()) {
            Rpg.apply(player, items);
            return;
        }
        if (items.size() != 54) throw new IllegalArgumentException("Invalid inventory snapshot");
        // Items in placeholder slots have nowhere to go, so the whole apply is refused before any
        // real slot is written.
        for (int i = 36; i < 54; i++) if (!items.get(i).isEmpty()) throw new IllegalArgumentException("RPG backpack unavailable");
        for (int i = 0; i < 36; i++) player.getInventory().setItem(i, items.get(i).copy());
        // Marks the inventory changed and sends the new contents to the client.
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
    }

    /** Inserts items into the snapshot, topping up matching stacks first and then filling empty slots. */
    public static boolean insert(List<ItemStack> slots, List<ItemStack> items) {
        // Matches the slots that apply can write back: 54 with the mod, 36 without.
        int limit = rpg() ? 54 : 36;
        for (ItemStack original : items) {
            ItemStack remaining = original.copy();
            for (int i = 0; i < limit && !remaining.isEmpty(); i++) {
                ItemStack slot = slots.get(i);
                if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, remaining)) {
                    // For a slot holding 60 of a 64-stack item and 10 remaining, n is 4, leaving
                    // the slot at 64 and 6 remaining.
                    int n = Math.min(remaining.getCount(), slot.getMaxStackSize() - slot.getCount());
                    slot.grow(n);
                    remaining.shrink(n);
                }
            }
            for (int i = 0; i < limit && !remaining.isEmpty(); i++) {
                if (slots.get(i).isEmpty()) {
                    // For 100 of a 64-stack item, the first empty slot gets 64 and the next gets
                    // 36.
                    int n = Math.min(remaining.getCount(), remaining.getMaxStackSize());
                    slots.set(i, remaining.copyWithCount(n));
                    remaining.shrink(n);
                }
            }
            // Slots filled for earlier items, and part of this one, stay changed, so a false
            // result leaves the list partly updated.
            if (!remaining.isEmpty()) return false;
        }
        return true;
    }

    /**
     * Does nothing when the mod is absent.
     */
    public static void preview(ItemStack from, ItemStack to) {
        if (rpg()) Rpg.preview(from, to);
    }

    private static <T> void copy(ItemStack from, ItemStack to, DataComponentType<T> type) {
        T value = from.get(type);
        // A component missing on the source leaves the target's own value in place.
        if (value != null) to.set(type, value);
    }

    /** Only used when the RPG mod is loaded, so its classes are not touched otherwise. */
    private static final class Rpg {
        static Component name(ItemStack stack) {
            return EquipmentNames.display(stack);
        }

        static int required(ItemStack stack) {
            Requirements r = Equipment.requirements(stack);
            // Stacks with no requirements need level 0.
            return r == null ? 0 : r.level();
        }

        static List<ItemStack> snapshot(ServerPlayer player) {
            return CraftInventory.snapshot(player);
        }

        static void apply(ServerPlayer player, List<ItemStack> items) {
            CraftInventory.apply(player, items);
        }

        static Details details(ItemStack stack) {
            AffixRules.Roll roll = Affixes.data(stack);
            Equipment.Data data = stack.get(Equipment.DATA);
            Requirements.Profile profile = Equipment.profile(stack);
            return new Details(
                    roll == null ? "PLAIN" : roll.rarity().name(),
                    data == null ? 0 : data.itemLevel(),
                    Enchants.level(stack),
                    profile == null ? "Materials" : profile == Requirements.Profile.ARMOR ? "Armor"
                            : Augmentation.weapon(stack) ? "Weapons" : "Equipment"
            );
        }

        /**
         * Copies nine mod component types one by one with copy, so the target shows the source's
         * mod data.
         */
        static void preview(ItemStack from, ItemStack to) {
            copy(from, to, Affixes.DURABILITY_BASE);
            copy(from, to, SetEquipment.DATA);
            copy(from, to, AnvilEconomy.REPAIRS);
            copy(from, to, Augmentation.STONE_LEVEL);
            copy(from, to, Equipment.DATA);
            copy(from, to, Affixes.DATA);
            copy(from, to, Enchants.DATA);
            copy(from, to, Augmentation.DATA);
            copy(from, to, Runes.DATA);
        }
    }

    private ShopItems() {}
}
