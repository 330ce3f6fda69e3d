// Stand-in for Minecraft's MobEffects (only the effects used).
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    /**
     * These are direct holders, whereas Minecraft's effects are registry reference holders.
     */
    public static final Holder<MobEffect> NIGHT_VISION = Holder.direct(new MobEffect("minecraft:night_vision"));
    public static final Holder<MobEffect> WATER_BREATHING = Holder.direct(new MobEffect("minecraft:water_breathing"));
    public static final Holder<MobEffect> SLOW_FALLING = Holder.direct(new MobEffect("minecraft:slow_falling"));
    private MobEffects() {}
}
