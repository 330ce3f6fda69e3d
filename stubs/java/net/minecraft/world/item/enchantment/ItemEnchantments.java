// Stand-in for Minecraft's ItemEnchantments component: enchantment id to level, saved as a JSON object.
package net.minecraft.world.item.enchantment;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public record ItemEnchantments(Map<String, Integer> levels) {
    public static final Codec<ItemEnchantments> CODEC = Codec.of(e -> { JsonObject o = new JsonObject(); e.levels.forEach(o::addProperty); return o; }, j -> {
        Map<String, Integer> m = new TreeMap<>();
        for (var e : j.getAsJsonObject().entrySet()) {
            if (!BuiltInRegistries.ENCHANTMENT.containsKey(Identifier.parse(e.getKey()))) throw new IllegalArgumentException("Unknown enchantment " + e.getKey());
            // Any integer level is kept here, whereas Minecraft's codec accepts only levels from 1
            // to 255.
            m.put(Identifier.parse(e.getKey()).toString(), e.getValue().getAsInt());
        }
        return new ItemEnchantments(Collections.unmodifiableMap(m));
    });
    public int getLevel(Holder<Enchantment> enchantment) { return levels.getOrDefault(BuiltInRegistries.ENCHANTMENT.getKey(enchantment.value()).toString(), 0); }
}
