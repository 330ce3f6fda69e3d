// Stand-in for Minecraft's ItemAttributeModifiers: flat attribute bonuses per equipment slot.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;

public record ItemAttributeModifiers(List<Entry> modifiers) {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of());
    public record Entry(Holder<Attribute> attribute, double amount, EquipmentSlot slot) {}
    /** The base plus every bonus for that attribute in that slot. */
    public double compute(Holder<Attribute> attribute, double base, EquipmentSlot slot) {
        for (Entry e : modifiers) if (e.attribute.equals(attribute) && e.slot == slot) base += e.amount;
        return base;
    }
}
