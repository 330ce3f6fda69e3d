// Stand-in for Minecraft's LivingEntity: health, effects (counting down each tick), equipment slots, death.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new HashMap<>();
    private float health = 20;

    protected LivingEntity(Level level) { super(level); }

    @Override public boolean isAlive() { return super.isAlive() && health > 0; }

    /**
     * A new effect always replaces the old one here, while Minecraft keeps the stronger or longer
     * one.
     */
    public boolean addEffect(MobEffectInstance effect) { effects.put(effect.getEffect(), effect); return true; }
    public boolean removeEffect(Holder<MobEffect> effect) { return effects.remove(effect) != null; }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect); }

    public abstract ItemStack getItemBySlot(EquipmentSlot slot);
    public abstract void setItemSlot(EquipmentSlot slot, ItemStack stack);
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public boolean isFallFlying() { return false; }
    public boolean onClimbable() { return level().getBlockState(blockPosition()).is(Blocks.LADDER); }
    public void stopUsingItem() {}

    /** Health drops to 0 and the equipment is dropped; the entity stays until respawn or removal. */
    public void die() {
        health = 0;
        if (level() instanceof ServerLevel sl) dropEquipment(sl);
    }

    protected void dropEquipment(ServerLevel level) {}

    @Override
    public void tick() {
        super.tick();
        effects.replaceAll((k, e) -> e.tickDown());
        // An infinite duration (-1) drops out at the next tick here, while in Minecraft it never
        // runs out.
        effects.values().removeIf(e -> e.getDuration() <= 0);
    }
}
