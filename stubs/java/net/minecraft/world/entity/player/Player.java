// Stand-in for Minecraft's Player: name, Inventory, Abilities, menus, item drops and equipment drop on death.
package net.minecraft.world.entity.player;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Player extends LivingEntity {
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    /** The open menu; inventoryMenu unless a container is open. */
    public AbstractContainerMenu containerMenu = inventoryMenu;
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private final String name;

    protected Player(Level level, UUID uuid, String name) {
        super(level);
        setUUID(uuid);
        this.name = name;
    }

    public String getPlainTextName() { return name; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public void onUpdateAbilities() {}
    /**
     * Creative here is read from the instabuild ability, unlike Minecraft, where it comes from the
     * player's game mode.
     */
    public boolean isCreative() { return abilities.instabuild; }
    /**
     * Always false in this stub, unlike Minecraft, where it is true in Spectator mode.
     */
    public boolean isSpectator() { return false; }
    public void closeContainer() { containerMenu = inventoryMenu; }

    public boolean hasCorrectToolForDrops(BlockState state) {
        return !state.requiresCorrectToolForDrops() || getMainHandItem().isCorrectToolForDrops(state);
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        int i = slotIndex(slot);
        return i < 0 ? ItemStack.EMPTY : inventory.getItem(i);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        int i = slotIndex(slot);
        if (i >= 0) inventory.setItem(i, stack);
    }

    private int slotIndex(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelectedSlot();
            case OFFHAND -> Inventory.SLOT_OFFHAND;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            default -> -1;
        };
    }

    /** Spawns the stack as an item entity at the player's feet (server side only). */
    public ItemEntity drop(ItemStack stack, boolean thrownByPlayer) {
        // Ignores thrownByPlayer and gives the item no motion, while Minecraft records the player
        // as thrower when that flag is set and tosses the item from just below eye height.
        if (stack.isEmpty() || !(level() instanceof ServerLevel sl)) return null;
        ItemEntity item = new ItemEntity(sl, getX(), getY(), getZ(), stack);
        item.pickupDelay = 40;
        sl.addFreshEntity(item);
        return item;
    }

    /** Hands the stack over, dropping what does not fit. */
    public void give(ItemStack stack) {
        if (!inventory.add(stack)) drop(stack, false);
    }

    /** Empties the whole inventory, dropping every stack. */
    @Override
    protected void dropEquipment(ServerLevel level) {
        // Always empties the inventory, unlike Minecraft, which skips this when the keepInventory
        // game rule is on and first destroys items with Curse of Vanishing.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack s = inventory.getItem(i);
            inventory.setItem(i, ItemStack.EMPTY);
            drop(s, true);
        }
    }
}
