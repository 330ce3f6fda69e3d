/*
 * Seeds a shop configuration with a fixed starter catalogue and decides how offers are laid out in
 * rows and variants. populate adds offers through add, which skips any item already offered in the
 * items section. upgrade runs populate at most once, for configurations with catalogVersion below
 * 2. group assigns each offer a row and a variant; rowOrder and variants sort them; icon picks a
 * category's display item.
 */
package dev.ralvifen.spshop;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Starter catalogue entries and row/variant grouping for the item shop. */
public final class ShopCatalog {
	public static final List<String> COLORS = List.of("white","light_gray","gray","black","brown","red","orange","yellow","lime","green","cyan","light_blue","blue","purple","magenta","pink");
	private ShopCatalog() {}
	/**
	 * Capitalises each underscore-separated word and joins them with spaces, so light_gray becomes
	 * Light Gray and stained_glass becomes Stained Glass.
	 */
	public static String title(String value) { StringBuilder out = new StringBuilder(); for (String part : value.split("_")) { if (!out.isEmpty()) out.append(' '); out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1)); } return out.toString(); }
	private static void add(ShopConfig c, String item, String category, String group, String variant, long price) {
		// Matches on item id within the items section, so an existing offer, including an edited
		// one, is never overwritten.
		if (c.offers.stream().anyMatch(o -> o.section.equals("items") && o.item.equals("minecraft:" + item))) return;
		// Equipment gets sell -1, which SellBasket.offer never matches, so it can be bought but
		// not sold back; other items sell for a quarter of the price with a minimum of 1, so 8
		// gives 2 and 3 gives 1.
		ShopConfig.Offer o = new ShopConfig.Offer(); o.id = "catalog_" + item; o.item = "minecraft:" + item; o.category = category; o.group = group; o.variant = variant; o.buy = price; o.sell = category.equals("Equipment") ? -1 : Math.max(1, price / 4); c.offers.add(o);
	}
	public static void populate(ShopConfig c) {
		String[] materials = {"wooden","stone","copper","iron","golden","diamond","netherite"};
		String[] names = {"Wood","Stone","Copper","Iron","Gold","Diamond","Netherite"};
		int[] prices = {20,40,65,100,130,300,1200};
		for (int i = 0; i < materials.length; i++) {
			for (String type : List.of("sword","spear")) add(c, materials[i] + "_" + type, "Equipment", "Weapons", names[i], prices[i]);
			// The diamond pickaxe is the only tool priced apart from its tier: 500 instead of
			// diamond's 300.
			for (String type : List.of("pickaxe","axe","shovel","hoe")) add(c, materials[i] + "_" + type, "Equipment", "Tools & extras", names[i], type.equals("pickaxe") && i == 5 ? 500 : prices[i]);
		}
		for (String material : List.of("leather","chainmail","copper","iron","golden","diamond","netherite")) {
			// Any material not named earlier in the chain, which here is only netherite, falls
			// through to 1400.
			int price = material.equals("leather") ? 40 : material.equals("chainmail") ? 80 : material.equals("copper") ? 70 : material.equals("iron") ? 120 : material.equals("golden") ? 150 : material.equals("diamond") ? 400 : 1400;
			// Golden armour is labelled Gold to match the weapon and tool variants; other
			// materials use their titled name.
			for (String part : List.of("helmet","chestplate","leggings","boots")) add(c, material + "_" + part, "Equipment", "Armor", material.equals("golden") ? "Gold" : title(material), price);
		}
		add(c, "turtle_helmet", "Equipment", "Armor", "Turtle", 200);
		// Items ending in arrow cost 5; the bow and crossbow cost 120.
		for (String item : List.of("bow","crossbow","arrow","spectral_arrow")) add(c, item, "Equipment", "Tools & extras", "Ranged", item.endsWith("arrow") ? 5 : 120);
		for (String item : List.of("shield","shears","fishing_rod","flint_and_steel")) add(c, item, "Equipment", "Tools & extras", "Utility", 80);
		// Gives 16 colours times three block types, 48 offers at 8 each, with the block type as
		// row and the colour as variant.
		for (String color : COLORS) { for (String type : List.of("wool","concrete","stained_glass")) add(c, color + "_" + type, "Colored Blocks", title(type), title(color), 8); }
		for (String item : List.of("crafting_table","furnace","blast_furnace","smoker","anvil","grindstone","smithing_table")) add(c, item, "Functional Blocks", "Workstations", "Crafting", item.equals("anvil") ? 100 : 30);
		for (String item : List.of("chest","barrel","hopper")) add(c, item, "Functional Blocks", "Storage", "Containers", 40);
		for (String item : List.of("redstone_torch","lever","repeater","comparator")) add(c, item, "Functional Blocks", "Redstone", "Components", 20);
		for (String item : List.of("apple","carrot","potato","melon_slice","sweet_berries")) add(c, item, "Food", "Crops & fruit", "Fresh", 8);
		for (String item : List.of("bread","baked_potato","cooked_beef","cooked_porkchop","cooked_chicken")) add(c, item, "Food", "Meals", "Cooked", 12);
		for (String item : List.of("cookie","pumpkin_pie","golden_apple")) add(c, item, "Food", "Special", "Treats", item.equals("golden_apple") ? 150 : 20);
	}
	public static boolean upgrade(ShopConfig c) {
		// Returns false without changes once catalogVersion is 2 or higher.
		if (c.catalogVersion >= 2) return false;
		// The catalogue is added only when c.offer finds all six starter ids and an items section
		// exists; otherwise the configuration is just marked as upgraded.
		boolean starter = List.of("cobblestone","oak_log","iron_ingot","diamond","bread","diamond_pickaxe").stream().allMatch(id -> c.offer(id) != null);
		if (starter && c.sections.stream().anyMatch(s -> s.id.equals("items"))) populate(c);
		// An items-section diamond pickaxe still in category Tools is moved to Equipment.
		ShopConfig.Offer pick = c.offer("diamond_pickaxe"); if (pick != null && pick.section.equals("items") && pick.category.equals("Tools")) pick.category = "Equipment";
		c.catalogVersion = 2; return true;
	}
	public record Group(String row, String variant) {}
	/** Row and variant of an offer: its explicit group if set, otherwise derived from the item id. */
	public static Group group(ShopConfig.Offer o) {
		// An explicit group always wins, and a blank variant then becomes All.
		if (!o.group.isBlank()) return new Group(o.group, o.variant.isBlank() ? "All" : o.variant);
		// Strips the namespace; with no colon, indexOf returns -1 and the whole id is kept.
		String item = o.item.substring(o.item.indexOf(':') + 1);
		if (o.category.equals("Equipment")) {
			// The material is the text before the first underscore, so diamond_pickaxe gives
			// Diamond and turtle_helmet gives Turtle; wooden and golden map to Wood and Gold to
			// match the catalogue labels.
			String material = item.contains("_") ? item.substring(0, item.indexOf('_')) : "";
			String variant = switch (material) { case "wooden" -> "Wood"; case "golden" -> "Gold"; default -> material.isEmpty() ? "Utility" : title(material); };
			if (item.endsWith("_sword") || item.endsWith("_spear")) return new Group("Weapons", variant);
			if (item.endsWith("_helmet") || item.endsWith("_chestplate") || item.endsWith("_leggings") || item.endsWith("_boots")) return new Group("Armor", variant);
			if (item.endsWith("_pickaxe") || item.endsWith("_axe") || item.endsWith("_shovel") || item.endsWith("_hoe")) return new Group("Tools & extras", variant);
			// Equipment with no weapon, armour or tool suffix lands here: crossbow and
			// spectral_arrow become Ranged, while shield, shears and flint_and_steel become
			// Utility.
			return new Group("Tools & extras", item.contains("bow") || item.contains("arrow") ? "Ranged" : "Utility");
		}
		if (o.category.equals("Colored Blocks")) {
			// For example, light_blue_wool gives row Wool and variant Light Blue; an item with no
			// colour prefix falls through to the later checks and ends as its category with
			// variant All.
			for (String color : COLORS) if (item.startsWith(color + "_")) return new Group(title(item.substring(color.length() + 1)), title(color));
		}
		if (o.category.equals("Functional Blocks")) {
			// The contains test also sends ids such as trapped_chest or ender_chest to Storage;
			// this check runs before the redstone one.
			if (item.contains("chest") || item.equals("barrel") || item.equals("hopper") || item.contains("shulker_box")) return new Group("Storage", "Containers");
			if (item.contains("redstone") || item.equals("lever") || item.equals("repeater") || item.equals("comparator") || item.endsWith("_button") || item.endsWith("_pressure_plate")) return new Group("Redstone", "Components");
			return new Group("Workstations", "Crafting");
		}
		if (o.category.equals("Food")) {
			// Any golden_ food, such as golden_carrot, counts as Special before the meal checks
			// run.
			if (item.startsWith("golden_") || item.equals("cookie") || item.endsWith("_pie") || item.equals("cake")) return new Group("Special", "Treats");
			if (item.startsWith("cooked_") || item.startsWith("baked_") || item.equals("bread") || item.endsWith("_stew") || item.endsWith("_soup")) return new Group("Meals", "Cooked");
			return new Group("Crops & fruit", "Fresh");
		}
		return new Group(o.category, "All");
	}
	/** Fixed row order for the built-in categories; empty for others. */
	public static List<String> rowOrder(String category) {
		return switch (category) { case "Equipment" -> List.of("Weapons","Armor","Tools & extras"); case "Colored Blocks" -> List.of("Wool","Concrete","Stained Glass"); case "Functional Blocks" -> List.of("Workstations","Storage","Redstone"); case "Food" -> List.of("Crops & fruit","Meals","Special"); default -> List.of(); };
	}
	/** Known equipment and colour variants first, then the remaining present variants in their given order. */
	public static List<String> variants(String category, Collection<String> present) {
		List<String> order = new ArrayList<>();
		if (category.equals("Equipment")) order.addAll(List.of("Wood","Stone","Leather","Chainmail","Copper","Iron","Gold","Diamond","Netherite","Turtle","Ranged","Utility"));
		if (category.equals("Colored Blocks")) COLORS.forEach(c -> order.add(title(c)));
		// For example, present [Custom, Iron, Wood] in Equipment yields Wood, Iron, Custom; the
		// contains check also drops duplicates from present.
		List<String> result = new ArrayList<>(); for (String v : order) if (present.contains(v)) result.add(v); for (String v : present) if (!result.contains(v)) result.add(v); return result;
	}
	/** Icon item id for a category. */
	public static String icon(String category) { return switch (category) { case "Equipment" -> "minecraft:diamond_chestplate"; case "Colored Blocks" -> "minecraft:red_wool"; case "Functional Blocks" -> "minecraft:crafting_table"; case "Food" -> "minecraft:bread"; default -> "minecraft:chest"; }; }
}
