// Stand-in for Minecraft's Items: every item the mod, its defaults and the stand-ins name, registered from plain lists,
// with the rules that give each its stack size, durability, armor slot and attributes.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;

public final class Items {
    public static final List<String> TOOL_MATERIALS = List.of("wooden", "stone", "copper", "iron", "golden", "diamond", "netherite");
    private static final int[] TIER = {0, 1, 1, 2, 0, 3, 4}, TOOL_DURABILITY = {59, 131, 190, 250, 32, 1561, 2031};
    private static final List<String> TOOLS = List.of("sword", "spear", "pickaxe", "axe", "shovel", "hoe");
    private static final double[] TOOL_DAMAGE = {3, 2, 1, 6, 1.5, 0}, TOOL_SPEED = {-2.4, -2.9, -2.8, -3.0, -3.0, -3.0};
    private static final List<String> ARMOR_MATERIALS = List.of("leather", "chainmail", "copper", "iron", "golden", "diamond", "netherite");
    private static final List<String> ARMOR = List.of("helmet", "chestplate", "leggings", "boots");
    private static final int[] ARMOR_BASE = {11, 16, 15, 13}, ARMOR_FACTOR = {5, 15, 11, 15, 7, 33, 37};
    private static final int[][] ARMOR_POINTS = {{1, 3, 2, 1}, {2, 5, 4, 1}, {2, 4, 3, 1}, {2, 6, 5, 2}, {2, 5, 3, 1}, {3, 8, 6, 3}, {3, 8, 6, 3}};
    private static final Map<String, Integer> DURABILITY = Map.of("bow", 384, "crossbow", 465, "shield", 336, "shears", 238,
            "fishing_rod", 64, "flint_and_steel", 64, "elytra", 432, "turtle_helmet", 275);
    private static final Map<String, String> PLANTED = Map.of("wheat_seeds", "wheat", "carrot", "carrots", "potato", "potatoes", "beetroot_seeds", "beetroots");
    static {
        List<String> ids = new ArrayList<>(List.of("air", "diamond", "emerald", "iron_ingot", "gold_ingot", "copper_ingot", "netherite_ingot", "netherite_scrap",
                "raw_iron", "raw_gold", "raw_copper", "coal", "charcoal", "redstone", "lapis_lazuli", "quartz", "gold_nugget", "stick", "bread", "wheat",
                "wheat_seeds", "beetroot", "beetroot_seeds", "carrot", "potato", "baked_potato", "apple", "melon_slice", "sweet_berries", "beef", "cooked_beef",
                "porkchop", "cooked_porkchop", "chicken", "cooked_chicken", "cookie", "pumpkin_pie", "golden_apple", "golden_carrot", "feather", "bone_meal",
                "creeper_head", "ender_eye", "ender_pearl", "blaze_powder", "nautilus_shell", "nether_star", "book", "enchanted_book", "potion", "splash_potion",
                "lingering_potion", "glass_bottle", "arrow", "spectral_arrow", "sp_coins:spcoin", "sp_pets:pet_fragment"));
        for (String m : TOOL_MATERIALS) for (String t : TOOLS) ids.add(m + "_" + t);
        for (String m : ARMOR_MATERIALS) for (String a : ARMOR) ids.add(m + "_" + a);
        ids.addAll(DURABILITY.keySet());
        for (String id : ids) Registry.register(BuiltInRegistries.ITEM, Identifier.parse(id), PLANTED.containsKey(id)
                ? new BlockItem(BuiltInRegistries.BLOCK.getValue(Identifier.parse(PLANTED.get(id)))) : new Item());
        for (Block b : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(b);
            if (!(b instanceof CropBlock) && !List.of("air", "water", "lava").contains(id.getPath())) Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(b));
        }
    }
    public static final Item AIR = get("air"), POTION = get("potion"), SPLASH_POTION = get("splash_potion"), LINGERING_POTION = get("lingering_potion"),
            SHIELD = get("shield"), CARVED_PUMPKIN = get("carved_pumpkin"), WHEAT_SEEDS = get("wheat_seeds"), BEETROOT_SEEDS = get("beetroot_seeds");
    private static Item get(String id) { return BuiltInRegistries.ITEM.getValue(Identifier.parse(id)); }
    /** Loads this class, which registers every item. */
    public static void bootstrap() {}

    /** "oak_log" gives "Oak Log". */
    static String title(String path) {
        // Plain capitalising can differ from Minecraft's own names: "beef" gives "Beef" here,
        // where the game says "Raw Beef", and "quartz" gives "Quartz", not "Nether Quartz".
        StringBuilder out = new StringBuilder();
        for (String w : path.split("_")) if (!w.isEmpty()) out.append(out.isEmpty() ? "" : " ").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return out.toString();
    }
    /** Tool tier (0 wood/gold, 1 stone/copper, 2 iron, 3 diamond, 4 netherite), -1 for other items. */
    static int tier(String path) { int i = TOOL_MATERIALS.indexOf(path.split("_")[0]); return i < 0 ? -1 : TIER[i]; }
    static int maxStackSize(String path, Map<DataComponentType<?>, Object> components) {
        if (components.containsKey(DataComponents.MAX_DAMAGE) || path.endsWith("potion") || path.equals("enchanted_book")) return 1;
        return path.equals("ender_pearl") ? 16 : 64;
    }
    static Map<DataComponentType<?>, Object> defaults(String path) {
        Map<DataComponentType<?>, Object> m = new LinkedHashMap<>();
        String material = path.split("_")[0], kind = path.substring(path.lastIndexOf('_') + 1);
        int tool = TOOL_MATERIALS.contains(material) ? TOOLS.indexOf(kind) : -1, armor = ARMOR_MATERIALS.contains(material) ? ARMOR.indexOf(kind) : -1;
        int durability = DURABILITY.getOrDefault(path, 0);
        List<ItemAttributeModifiers.Entry> mods = new ArrayList<>();
        if (tool >= 0) {
            int i = TOOL_MATERIALS.indexOf(material); durability = TOOL_DURABILITY[i];
            // Hoes follow the same damage and speed rule as other tools here: a diamond hoe gets 0
            // + 3 = 3 damage and -3.0 speed. In Minecraft, a hoe deals 1 damage whatever its
            // material, and its attack speed rises with the material.
            mods.add(new ItemAttributeModifiers.Entry(Attributes.ATTACK_DAMAGE, TOOL_DAMAGE[tool] + TIER[i], EquipmentSlot.MAINHAND));
            mods.add(new ItemAttributeModifiers.Entry(Attributes.ATTACK_SPEED, TOOL_SPEED[tool], EquipmentSlot.MAINHAND));
        }
        EquipmentSlot slot = armor >= 0 || path.equals("turtle_helmet") || path.equals("creeper_head") || path.equals("carved_pumpkin") ? List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET).get(Math.max(armor, 0))
                : path.equals("elytra") ? EquipmentSlot.CHEST : null;
        if (armor >= 0) {
            int i = ARMOR_MATERIALS.indexOf(material); durability = ARMOR_BASE[armor] * ARMOR_FACTOR[i];
            // Only armor points are added, unlike Minecraft, where diamond and netherite armor
            // also grant armor toughness and netherite grants knockback resistance.
            mods.add(new ItemAttributeModifiers.Entry(Attributes.ARMOR, ARMOR_POINTS[i][armor], slot));
        }
        if (path.equals("turtle_helmet")) mods.add(new ItemAttributeModifiers.Entry(Attributes.ARMOR, 2, slot));
        if (durability > 0) { m.put(DataComponents.DAMAGE, 0); m.put(DataComponents.MAX_DAMAGE, durability); }
        if (slot != null) m.put(DataComponents.EQUIPPABLE, new Equippable(slot));
        if (!mods.isEmpty()) m.put(DataComponents.ATTRIBUTE_MODIFIERS, new ItemAttributeModifiers(List.copyOf(mods)));
        if (path.endsWith("potion")) m.put(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        return Collections.unmodifiableMap(m);
    }
    private Items() {}
}
