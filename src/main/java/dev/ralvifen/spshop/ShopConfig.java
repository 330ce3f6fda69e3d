/*
 * Holds a shop catalog and display settings as public mutable fields: sections, offers with item
 * costs, timed abilities, menu categories, three menu columns and HUD placement. defaults() builds
 * a starter catalog, passes it through ShopCatalog.populate and ShopUpgrade.upgrade, then sets the
 * version fields. mergeCoinRequirements must run before validate, because validate rejects coin
 * items left in requirement lists. validate throws IllegalArgumentException on the first rule that
 * fails.
 */
package dev.ralvifen.spshop;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

public final class ShopConfig {
	/**
	 * defaults() pairs each index with the same index of its name, icon and description arrays,
	 * and validate allows only these types, each at most once.
	 */
	public static final List<String> TYPES = List.of("vein_miner","tree_chopper","double_drop","auto_smelt","double_jump","luck","flight","keep_inventory","growth_aura","double_harvest","night_vision","creeper_ward","enderman_peace","water_breathing");
	public static final long MAX_COINS = 1_000_000_000_000L;
	public List<Section> sections = new ArrayList<>();
	public List<Offer> offers = new ArrayList<>();
	public List<Ability> abilities = new ArrayList<>();
	public int catalogVersion, featureVersion;
	public List<Category> categories = new ArrayList<>();
	public String[] menuTitles = {"Armor","Weapons & Tools","Supplies"};
	public String[] menuIcons = {"minecraft:diamond_chestplate","minecraft:diamond_sword","minecraft:chest"};
	/**
	 * menuColumn indexes menuTitles and menuIcons, so validate keeps it within 0..2.
	 */
	public static class Category { public int menuColumn=2; public boolean visible=true; public String section="items", name="New category"; public List<String> groups=new ArrayList<>(); }
	public Category category(String section,String name){ return categories.stream().filter(c->c.section.equals(section)&&c.name.equals(name)).findFirst().orElse(null); }
	/**
	 * hudSize may reach 48 only while hudLayoutVersion is 0, and 24 otherwise; defaults() sets the
	 * version to 1.
	 */
	public boolean showGambling=false, hud=true; public int hudX=8, hudY=8, hudSize=12, hudLayoutVersion; public boolean hudInventoryOnly=true, hudGameplayIcons=true;
	public static class Section { public String id="", name="", icon="minecraft:chest"; public Section(){} public Section(String id,String name,String icon){this.id=id;this.name=name;this.icon=icon;} }
	public static class ItemCost { public String item="minecraft:iron_ingot"; public int count=1; }
	/**
	 * buy and sell range from -1 to one billion, and sell may not exceed buy unless buy is
	 * negative. defaults() replaces the random UUID id with the item name.
	 */
	public static class Offer { public List<ItemCost> requirements = new ArrayList<>(); public String id=UUID.randomUUID().toString(), section="items", category="Resources", item="minecraft:cobblestone", group="", variant="", potion="", pet=""; public long buy=4,sell=1; public int stock=-1,count=1; public double priceElasticity=0; public boolean enabled=true; }
	/**
	 * planIndex runs first, so an hour count other than 1, 3, 6 or 0 throws even when there is no
	 * plan table. Without a table, price is multiplied by the hours, with 0 counting as 24, and
	 * capped at one billion: price 150 gives 900 for 6 and 3600 for 0.
	 */
	public static class Ability { public String type="vein_miner", section="abilities", name="Vein Miner", icon="minecraft:diamond_pickaxe", description=""; public long price=100,duration=3600; public long[] planPrices; public long planPrice(int h){int i=planIndex(h);return planPrices==null?Math.min(1_000_000_000L,price*(h==0?24:h)):planPrices[i];} public static int planIndex(int h){return switch(h){case 1->0;case 3->1;case 6->2;case 0->3;default->throw new IllegalArgumentException("Invalid duration plan");};} public boolean enabled=true, permanent=false, onlineOnly=true, extend=true, sneak=true; public double chance=100, power=1; public int maxBlocks=32, cooldown=2; }

	/**
	 * Prices pair by index, so diamond buys at 150 and sells at 40. Ability prices rise by 50 from
	 * 100 and reach 750 at index 13. double_drop and growth_aura get chance 25 and 10, and luck
	 * and creeper_ward get power 10 and 8. ShopUpgrade.upgrade sees catalogVersion 2, but the HUD
	 * and feature versions are not set yet.
	 */
	public static ShopConfig defaults(){ShopConfig c=new ShopConfig(); c.sections.add(new Section("items","Items","minecraft:chest")); c.sections.add(new Section("abilities","Abilities","minecraft:enchanted_book")); String[]items={"cobblestone","oak_log","iron_ingot","diamond","bread","diamond_pickaxe"}; long[]b={4,8,30,150,10,500},s={1,2,8,40,2,-1}; for(int i=0;i<items.length;i++){Offer o=new Offer();o.id=items[i];o.item="minecraft:"+items[i];o.buy=b[i];o.sell=s[i];o.category=i==4?"Food":i==5?"Tools":"Resources";c.offers.add(o);} String[]names={"Vein Miner","Tree Chopper","Double Drop","Auto Smelt","Double Jump","Luck","Flight","Keep Inventory","Growth Aura","Double Harvest","Night Vision","Creeper Ward","Enderman Peace","Water Breathing"};String[]icons={"diamond_pickaxe","diamond_axe","diamond","furnace","feather","emerald","elytra","ender_chest","bone_meal","wheat","golden_carrot","creeper_head","ender_eye","nautilus_shell"};String[]desc={"Sneak and mine connected ore. Respects tool durability.","Sneak and chop a tree with nearby leaves.","Chance to double mined ore drops. Silk Touch excluded.","Smelts mined drops using furnace recipes. Silk Touch excluded.","Release Jump, then press again in the air.","Adds percentage points to the mob coin reward chance.","Double-tap Jump to fly. Flight ends when the ability expires.","Keep inventory and equipment on death. XP follows world rules.","Nearby planted crops grow faster while you are online.","Double mature crop produce when you break the crop.","See clearly in darkness while this ability is active.","Stops nearby Creeper explosions. Default radius: 8 blocks; configurable.","Looking into an Enderman's eyes no longer provokes it. Attacking still does.","Breathe underwater while this ability is active."};for(int i=0;i<TYPES.size();i++){Ability a=new Ability();a.type=TYPES.get(i);a.name=names[i];a.icon="minecraft:"+icons[i];a.description=desc[i];a.price=100+i*50;a.chance=i==2?25:i==8?10:100;a.power=i==5?10:i==11?8:1;c.abilities.add(a);} ShopCatalog.populate(c); c.offer("diamond_pickaxe").category="Equipment"; c.catalogVersion=2; ShopUpgrade.upgrade(c); c.hudLayoutVersion=1; c.featureVersion=4; return c;}
	/**
	 * Returns the first match or null; validate keeps ability types unique, as it does offer ids.
	 */
	public Ability ability(String type){return abilities.stream().filter(a->a.type.equals(type)).findFirst().orElse(null);}
	public Offer offer(String id){return offers.stream().filter(o->o.id.equals(id)).findFirst().orElse(null);}

	/**
	 * text wants a non-null, non-blank, single-line string of at most max characters, and finite
	 * rejects NaN, infinities, negatives and anything above max.
	 */
	private static void require(boolean ok,String message){if(!ok)throw new IllegalArgumentException(message);} private static boolean text(String s,int max){return s!=null&&!s.isBlank()&&s.length()<=max&&!s.contains("\n");} private static boolean finite(double d,double max){return Double.isFinite(d)&&d>=0&&d<=max;}
	public static boolean coinItem(String id){return "sp_coins:spcoin".equals(id)||"sp_shop:spcoin".equals(id);}
	/**
	 * Null offers and null requirement lists are skipped. Coin counts are summed with addExact, so
	 * an overflow throws ArithmeticException, and a count below 1 also throws. The sum raises buy
	 * only when buy is non-negative, yet the coin entries are removed either way: buy 10 with coin
	 * counts 5 and 3 becomes 18.
	 */
	public boolean mergeCoinRequirements(){boolean changed=false;for(Offer o:offers)if(o!=null&&o.requirements!=null){long extra=0;for(ItemCost r:o.requirements)if(r!=null&&coinItem(r.item)){if(r.count<1)throw new IllegalArgumentException("Invalid coin requirement");extra=Math.addExact(extra,r.count);}if(extra>0){if(o.buy>=0)o.buy=Math.addExact(o.buy,extra);o.requirements.removeIf(r->r!=null&&coinItem(r.item));changed=true;}}return changed;}
	/**
	 * The section id set built here is checked again for every category, offer and ability
	 * section.
	 */
	public void validate(Predicate<String>item,Predicate<String>entity){require(sections!=null&&sections.size()<=24&&offers!=null&&offers.size()<=512&&abilities!=null&&abilities.size()<=TYPES.size(),"Too many entries"); require(hudSize>=8&&hudSize<=(hudLayoutVersion==0?48:24)&&hudX>=0&&hudX<=10000&&hudY>=0&&hudY<=10000,"Invalid global settings"); Set<String>ids=new HashSet<>(); for(Section s:sections)require(s!=null&&text(s.id,48)&&ids.add(s.id)&&text(s.name,40)&&item.test(s.icon),"Invalid section or icon"); require(menuTitles!=null&&menuTitles.length==3&&menuIcons!=null&&menuIcons.length==3,"Three menu columns required"); for(int i=0;i<3;i++)require(text(menuTitles[i],40)&&item.test(menuIcons[i]),"Invalid menu heading/icon");
	// Category keys join section and name, so one name can repeat across sections.
	require(categories!=null&&categories.size()<=96,"Too many categories"); Set<String>cats=new HashSet<>(); for(Category c:categories){require(c!=null&&c.menuColumn>=0&&c.menuColumn<3&&ids.contains(c.section)&&text(c.name,40)&&cats.add(c.section+"/"+c.name)&&c.groups!=null&&c.groups.size()<=64,"Invalid category");
	Set<String>groups=new HashSet<>(); for(String g:c.groups)require(text(g,40)&&groups.add(g),"Invalid group");}
	// Requirement items may not repeat within an offer, potion must be empty or namespace:path,
	// and priceElasticity must lie in 0..1. A sell of -1 always passes the final rule.
	Set<String>offersSeen=new HashSet<>(); for(Offer o:offers){require(o!=null&&text(o.id,48)&&offersSeen.add(o.id)&&ids.contains(o.section)&&text(o.category,40)&&item.test(o.item),"Invalid offer, category or item"); require(o.group!=null&&o.group.length()<=40&&o.variant!=null&&o.variant.length()<=40,"Invalid group or variant"); require(o.count>=1&&o.count<=64&&o.buy>=-1&&o.buy<=1_000_000_000&&o.sell>=-1&&o.sell<=1_000_000_000,"Invalid price / quantity"); require(o.requirements!=null&&o.requirements.size()<=16,"At most 16 item requirements"); HashSet<String>costs=new HashSet<>(); for(ItemCost cost:o.requirements)require(cost!=null&&!coinItem(cost.item)&&item.test(cost.item)&&costs.add(cost.item)&&cost.count>=1&&cost.count<=1_000_000,"Invalid or duplicate item requirement"); require(o.stock>=-1&&o.stock<=1_000_000&&o.potion!=null&&(o.potion.isEmpty()||o.potion.matches("[a-z0-9_.-]+:[a-z0-9/._-]+"))&&o.pet!=null&&(o.pet.isEmpty()||o.pet.matches("[a-z_]{1,40}"))&&finite(o.priceElasticity,1),"Invalid stock, potion, pet or price elasticity"); require(o.buy<0||o.sell<=o.buy,"Sell price must not exceed buy price");}
	// From featureVersion 3, every ability needs planPrices: four entries, each from -1 to one
	// billion, in planIndex order.
	Set<String>types=new HashSet<>(); for(Ability a:abilities){require(a!=null&&TYPES.contains(a.type)&&types.add(a.type)&&ids.contains(a.section)&&text(a.name,40)&&a.description!=null&&a.description.length()<=180&&item.test(a.icon),"Invalid ability"); require(a.price>=0&&a.price<=1_000_000_000&&a.duration>=1&&a.duration<=31_536_000&&finite(a.chance,100)&&finite(a.power,100)&&a.maxBlocks>=1&&a.maxBlocks<=64&&a.cooldown>=0&&a.cooldown<=3600,"Invalid ability settings"); if(featureVersion>=3)require(a.planPrices!=null,"Duration prices required"); if(a.planPrices!=null){require(a.planPrices.length==4,"Four duration prices required"); for(long price:a.planPrices)require(price>=-1&&price<=1_000_000_000,"Invalid plan price");}
	// These per-type ranges narrow the general 0..100 power check, and the default powers 8 and 1
	// fit them.
	if(a.type.equals("creeper_ward"))require(a.power>=2&&a.power<=16,"Creeper Ward radius must be 2–16");
	if(a.type.equals("double_jump"))require(a.power>=.25&&a.power<=2,"Jump power must be 0.25–2");}}}
