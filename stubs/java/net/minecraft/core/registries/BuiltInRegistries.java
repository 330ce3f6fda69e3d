// Stand-in for Minecraft's BuiltInRegistries, filled from plain id lists (Items, Blocks, ...).
package net.minecraft.core.registries;

import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM, "air", Items::bootstrap);
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK, "air", Blocks::bootstrap);
    public static final Registry<Potion> POTION = new Registry<>(Registries.POTION, null, () -> {});
    /** Enchantments are a data registry in the game; here they are built in. */
    public static final Registry<Enchantment> ENCHANTMENT = new Registry<>(Registries.ENCHANTMENT, null, () -> {});
    /** Entity types only by id. */
    public static final Registry<String> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE, null, () -> {});
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = new Registry<>(Registries.DATA_COMPONENT_TYPE, null, DataComponents::bootstrap);
    private static final List<Registry<?>> ALL = List.of(ITEM, BLOCK, POTION, ENCHANTMENT, ENTITY_TYPE, DATA_COMPONENT_TYPE);

    static {
        // Only these potions exist, so any other potion id is unknown here, though Minecraft
        // registers many more.
        for (String p : List.of("water", "awkward", "night_vision", "long_night_vision", "invisibility", "leaping", "fire_resistance", "swiftness", "water_breathing", "healing", "strong_healing", "poison", "regeneration", "strength", "slow_falling", "luck"))
            Registry.register(POTION, Identifier.parse(p), new Potion());
        // Only these nine enchantments exist; other enchantment ids are unknown here.
        for (String e : List.of("silk_touch", "fortune", "efficiency", "unbreaking", "mending", "sharpness", "protection", "power", "looting"))
            Registry.register(ENCHANTMENT, Identifier.parse(e), new Enchantment());
        // Only these entity ids exist, and this registry has no default entry, so unknown ids give
        // null, whereas Minecraft's entity type registry falls back to pig.
        for (String e : List.of("player", "item", "zombie", "skeleton", "creeper", "spider", "enderman", "cow", "pig", "sheep", "chicken", "wolf", "fox", "cat", "villager"))
            Registry.register(ENTITY_TYPE, Identifier.parse(e), "minecraft:" + e);
    }

    @SuppressWarnings("unchecked")
    public static <T> HolderLookup.RegistryLookup<T> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        for (Registry<?> r : ALL) if (r.key().equals(key)) return (HolderLookup.RegistryLookup<T>) r;
        throw new IllegalStateException("Missing registry " + key.identifier());
    }
    private BuiltInRegistries() {}
}
