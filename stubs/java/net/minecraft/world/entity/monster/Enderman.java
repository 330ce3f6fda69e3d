// Stand-in for Minecraft's Enderman: a player within 64 blocks staring at it (not behind a carved pumpkin) provokes it.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Enderman extends LivingEntity {
    private Player target;

    public Enderman(Level level) { super(level); }

    public Player getTarget() { return target; }

    /** Looking is not modelled: a player in range without a carved pumpkin on the head counts as staring. */
    public boolean isBeingStaredBy(Player player) {
        return distanceToSqr(player) <= 64 * 64 && !player.getItemBySlot(EquipmentSlot.HEAD).is(Items.CARVED_PUMPKIN);
    }

    @Override
    public void tick() {
        super.tick();
        if (target == null) for (Player p : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(64)))
            if (p.isAlive() && !p.isCreative() && !p.isSpectator() && isBeingStaredBy(p)) { target = p; break; }
    }

    @Override public ItemStack getItemBySlot(EquipmentSlot slot) { return ItemStack.EMPTY; }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {}
}
