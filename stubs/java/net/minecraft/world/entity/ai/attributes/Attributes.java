// Stand-in for Minecraft's Attributes (only the attributes used).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    /**
     * These are direct holders, whereas Minecraft's attributes are registry reference holders.
     */
    public static final Holder<Attribute> ARMOR = Holder.direct(new Attribute("minecraft:armor"));
    public static final Holder<Attribute> ATTACK_DAMAGE = Holder.direct(new Attribute("minecraft:attack_damage"));
    public static final Holder<Attribute> ATTACK_SPEED = Holder.direct(new Attribute("minecraft:attack_speed"));
    private Attributes() {}
}
