// Stand-in for Minecraft's Block: its properties come from its id (tool, tier, block entity, drops).
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class Block implements ItemLike {
    private static final Map<String, String> ORE_DROPS = Map.of("coal", "coal", "iron", "raw_iron", "copper", "raw_copper", "gold", "raw_gold",
            "redstone", "redstone", "lapis", "lapis_lazuli", "diamond", "diamond", "emerald", "emerald", "nether_gold", "gold_nugget", "nether_quartz", "quartz");
    private BlockState defaultState;

    public BlockState defaultBlockState() { if (defaultState == null) defaultState = new BlockState(this, 0); return defaultState; }
    public Item asItem() { return BuiltInRegistries.ITEM.getValue(BuiltInRegistries.BLOCK.getKey(this)); }
    private String path() { return BuiltInRegistries.BLOCK.getKey(this).getPath(); }
    public boolean isAir() { return path().equals("air"); }
    public boolean hasBlockEntity() { return List.of("chest", "barrel", "hopper", "furnace", "blast_furnace", "smoker", "ender_chest").contains(path()); }
    /** Lowest tool tier that drops it (0 wood/gold, 1 stone, 2 iron, 3 diamond), -1 when it needs no tool. */
    public int requiredTier() {
        String p = path().replace("deepslate_", "");
        if (p.equals("ancient_debris") || p.equals("obsidian")) return 3;
        if (List.of("gold_ore", "diamond_ore", "emerald_ore", "redstone_ore").contains(p)) return 2;
        if (List.of("iron_ore", "copper_ore", "lapis_ore").contains(p)) return 1;
        return p.endsWith("_ore") || List.of("stone", "cobblestone", "furnace", "blast_furnace", "smoker", "anvil").contains(p) ? 0 : -1;
    }
    /** The tool kind that mines it: pickaxe, axe, shovel or hoe; "" for none. */
    public String tool() {
        String p = path();
        if (requiredTier() >= 0) return "pickaxe";
        if (p.endsWith("_log") || p.endsWith("_planks") || List.of("chest", "barrel", "crafting_table").contains(p)) return "axe";
        if (List.of("dirt", "grass_block", "farmland", "sand", "gravel", "soul_sand").contains(p)) return "shovel";
        return p.endsWith("_leaves") || this instanceof CropBlock ? "hoe" : "";
    }

    /** Block drops: ores give their raw material, stone cobblestone, grown crops their produce; Silk Touch gives the block. */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemInstance tool) {
        // Unlike Minecraft, which rolls the block's loot table, this stub follows fixed rules and
        // ignores level, pos, blockEntity and entity, so Fortune and random bonuses never apply.
        Block block = state.getBlock(); String p = block.path(); List<ItemStack> out = new ArrayList<>();
        if (block.isAir()) return out;
        var silk = BuiltInRegistries.ENCHANTMENT.getOrThrow(Enchantments.SILK_TOUCH);
        if (tool != null && EnchantmentHelper.getItemEnchantmentLevel(silk, tool) > 0) { add(out, p, 1); return out; }
        String ore = p.replace("deepslate_", "").replace("_ore", "");
        boolean mature = block instanceof CropBlock crop ? crop.isMaxAge(state) : state.age() >= 3;
        // Counts are fixed at the game's lowest roll, whereas Minecraft gives random amounts, such
        // as 4 to 5 redstone or 4 to 9 lapis.
        if (p.endsWith("_ore")) add(out, ORE_DROPS.get(ore), ore.equals("redstone") || ore.equals("lapis") ? 4 : ore.equals("copper") || ore.equals("nether_gold") ? 2 : 1);
        else if (p.equals("stone")) add(out, "cobblestone", 1);
        else if (p.equals("grass_block") || p.equals("farmland")) add(out, "dirt", 1);
        else if (p.endsWith("_leaves") || p.endsWith("glass")) return out;
        else if (p.equals("wheat") || p.equals("beetroots")) { String crop = p.equals("wheat") ? "wheat" : "beetroot";
            if (mature) add(out, crop, 1); add(out, crop + "_seeds", mature ? 2 : 1); }
        else if (p.equals("carrots") || p.equals("potatoes") || p.equals("nether_wart")) add(out, p.equals("carrots") ? "carrot" : p.equals("potatoes") ? "potato" : p, mature ? 3 : 1);
        else add(out, p, 1);
        return out;
    }
    private static void add(List<ItemStack> out, String item, int count) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(item)), count);
        if (!stack.isEmpty()) out.add(stack);
    }
}
