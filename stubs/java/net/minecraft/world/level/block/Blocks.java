// Stand-in for Minecraft's Blocks: every block the mod and the stand-ins name, registered from plain lists.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Blocks {
    public static final List<String> WOODS = List.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry", "pale_oak");
    public static final List<String> COLORS = List.of("white", "light_gray", "gray", "black", "brown", "red", "orange", "yellow", "lime", "green", "cyan", "light_blue", "blue", "purple", "magenta", "pink");
    static {
        List<String> ids = new ArrayList<>(List.of("air", "stone", "cobblestone", "dirt", "grass_block", "farmland", "sand", "gravel", "glass", "obsidian",
                "water", "lava", "ladder", "carved_pumpkin", "soul_sand", "nether_gold_ore", "nether_quartz_ore", "ancient_debris", "crafting_table", "furnace", "blast_furnace",
                "smoker", "anvil", "grindstone", "smithing_table", "chest", "barrel", "hopper", "ender_chest", "redstone_torch", "lever", "repeater", "comparator"));
        for (String ore : List.of("coal", "iron", "copper", "gold", "redstone", "lapis", "diamond", "emerald")) { ids.add(ore + "_ore"); ids.add("deepslate_" + ore + "_ore"); }
        for (String wood : WOODS) for (String part : List.of("_log", "_leaves", "_planks")) ids.add(wood + part);
        for (String color : COLORS) for (String part : List.of("_wool", "_concrete", "_stained_glass")) ids.add(color + part);
        // Each listed id becomes a bare Block, whereas Minecraft gives chests, furnaces, ladders,
        // fluids and others their own Block subclasses.
        for (String id : ids) Registry.register(BuiltInRegistries.BLOCK, Identifier.parse(id), new Block());
        for (String crop : List.of("wheat", "carrots", "potatoes")) Registry.register(BuiltInRegistries.BLOCK, Identifier.parse(crop), new CropBlock(7));
        Registry.register(BuiltInRegistries.BLOCK, Identifier.parse("beetroots"), new CropBlock(3));
        Registry.register(BuiltInRegistries.BLOCK, Identifier.parse("nether_wart"), new NetherWartBlock());
    }
    public static final Block AIR = get("air"), WATER = get("water"), LAVA = get("lava"), LADDER = get("ladder"), NETHER_WART = get("nether_wart");
    private static Block get(String id) { return BuiltInRegistries.BLOCK.getValue(Identifier.parse(id)); }
    /** Loads this class, which registers every block. */
    public static void bootstrap() {}
    private Blocks() {}
}
