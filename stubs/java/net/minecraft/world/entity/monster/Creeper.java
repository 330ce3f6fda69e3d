// Stand-in for Minecraft's Creeper: swells while ignited or while a player was within 3 blocks, explodes (is removed) at full swell.
package net.minecraft.world.entity.monster;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Creeper extends LivingEntity {
    private static final EntityDataAccessor<Integer> DATA_SWELL_DIR = new EntityDataAccessor<>(0);
    private static final EntityDataAccessor<Boolean> DATA_IS_IGNITED = new EntityDataAccessor<>(1);
    private int oldSwell;
    private int swell;
    private final int maxSwell = 30;

    public Creeper(Level level) {
        super(level);
        getEntityData().set(DATA_SWELL_DIR, -1);
        getEntityData().set(DATA_IS_IGNITED, false);
    }

    public int getSwell() { return swell; }
    public int getSwellDir() { return getEntityData().get(DATA_SWELL_DIR); }
    public void setSwellDir(int dir) { getEntityData().set(DATA_SWELL_DIR, dir); }
    public boolean isIgnited() { return getEntityData().get(DATA_IS_IGNITED); }
    public void ignite() { getEntityData().set(DATA_IS_IGNITED, true); }

    @Override
    public void tick() {
        if (isAlive()) {
            oldSwell = swell;
            if (isIgnited()) setSwellDir(1);
            swell = Math.max(0, swell + getSwellDir());
            if (swell >= maxSwell) { swell = maxSwell; explodeCreeper(); }
        }
        super.tick();
        // AI step, after the swell step as in the game: swell towards a survival player within 3 blocks.
        boolean near = false;
        for (Player p : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(3)))
            near |= p.isAlive() && !p.isCreative() && !p.isSpectator() && distanceToSqr(p) <= 9;
        setSwellDir(near ? 1 : -1);
    }

    /** The explosion: the creeper is removed (no blast damage is modelled). */
    public void explodeCreeper() { discard(); }

    @Override public ItemStack getItemBySlot(EquipmentSlot slot) { return ItemStack.EMPTY; }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {}
}
