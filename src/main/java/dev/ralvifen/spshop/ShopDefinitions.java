/*
 * Manages named shops, each stored as <id>.json under the sp-shop/shops config folder and held in
 * SHOPS. When the folder is missing, load seeds a general shop from the main config's catalog,
 * then reads and validates every file. save validates and writes one shop, then publishes a new
 * map. Validation reuses ShopConfig.validate, and template turns an offer into an item stack.
 */
package dev.ralvifen.spshop;

import dev.ralvifen.spcore.api.economy.MarketPriceApi;
import dev.ralvifen.spcore.api.quests.PetRewardApi;

import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;

public final class ShopDefinitions {
	public static class Shop { public int schema=1; public String id="general", name="General Store", greeting="Welcome, traveler. Take a look around.", portrait="minecraft:emerald", permission="sp.shop.use"; public List<ShopConfig.Offer>offers=new ArrayList<>(); public List<ShopConfig.Section>sections=new ArrayList<>(List.of(new ShopConfig.Section("items","Items","minecraft:chest"),new ShopConfig.Section("abilities","Abilities","minecraft:enchanted_book"))); public List<ShopConfig.Category>categories=new ArrayList<>(); }
	// Immutable map instance, replaced on load and save.
	public static Map<String,Shop>SHOPS=Map.of();
	public static Path directory(){return FabricLoader.getInstance().getConfigDir().resolve("sp-shop/shops");}
	/**
	 * Pet offers start from a pet fragment instead of the item id. A potion id is applied only to
	 * regular, splash or lingering potions, and any other stack or an unknown potion throws.
	 */
	public static ItemStack template(ShopConfig.Offer o){ItemStack stack=o.pet.isEmpty()?new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(o.item))):PetRewardApi.fragment(o.pet,1); if(!o.potion.isEmpty()){if(!stack.is(Items.POTION)&&!stack.is(Items.SPLASH_POTION)&&!stack.is(Items.LINGERING_POTION))throw new IllegalArgumentException("Potion components require a potion item"); stack=PotionContents.createItemStack(stack.getItem(),BuiltInRegistries.POTION.get(Identifier.parse(o.potion)).orElseThrow(()->new IllegalArgumentException("Unknown potion")));} return stack;}
	/**
	 * Mutates the shop: a blank group or variant becomes "All", and a null one stays for
	 * validation to reject. Each offer gets a category for its section and name, created if
	 * absent, whose groups list includes the offer's group.
	 */
	public static void normalize(Shop s){if(s.sections==null||s.categories==null||s.offers==null)throw new IllegalArgumentException("Missing shop catalog nodes");for(ShopConfig.Offer o:s.offers){if(o==null)throw new IllegalArgumentException("Null offer");if(o.group!=null&&o.group.isBlank())o.group="All";if(o.variant!=null&&o.variant.isBlank())o.variant="All";ShopConfig.Category c=s.categories.stream().filter(x->x!=null&&Objects.equals(x.section,o.section)&&Objects.equals(x.name,o.category)).findFirst().orElse(null);if(c==null){c=new ShopConfig.Category();c.section=o.section;c.name=o.category;s.categories.add(c);}if(c.groups==null)throw new IllegalArgumentException("Missing category groups");if(!c.groups.contains(o.group))c.groups.add(o.group);}}
	/**
	 * The catalog is swapped into a default ShopConfig with no abilities, so menu and HUD settings
	 * come from defaults() and the ability rules are skipped. Building each template catches pets
	 * and potions that fail to resolve.
	 */
	public static void validate(Shop s){if(s==null||s.schema!=1||s.id==null||!s.id.matches("[a-z][a-z0-9_-]{0,31}")||s.name==null||s.name.isBlank()||s.name.length()>64||s.greeting==null||s.greeting.length()>180||!SpShop.validItem(s.portrait)||s.permission==null||!s.permission.matches("[a-z0-9_.-]{1,80}")||s.offers==null||s.offers.size()>512)throw new IllegalArgumentException("Invalid shop definition");normalize(s);ShopConfig c=ShopConfig.defaults();c.offers=s.offers;c.sections=s.sections;c.categories=s.categories;c.abilities=List.of();c.validate(SpShop::validItem,SpShop::validEntity);for(ShopConfig.Offer o:s.offers)template(o);}
	/**
	 * CREATE_NEW keeps the seed from overwriting an existing file. Any bad file, a count outside
	 * 1..64, or a filename that does not match its id throws before SHOPS is assigned, which
	 * leaves the previous map in place.
	 */
	public static void load(ShopStore store)throws Exception{AbilityPrices.load();Path dir=directory();if(!Files.exists(dir)){Files.createDirectories(dir);Shop s=new Shop();ShopConfig inherited=ShopStore.copy(store.data.config,ShopConfig.class);s.offers=inherited.offers;s.sections=inherited.sections;s.categories=inherited.categories;Files.writeString(dir.resolve("general.json"),ShopStore.JSON.toJson(s),StandardOpenOption.CREATE_NEW);}TreeMap<String,Shop>next=new TreeMap<>();try(Stream<Path>files=Files.list(dir)){List<Path>list=files.filter(f->f.toString().endsWith(".json")).sorted().toList();if(list.isEmpty()||list.size()>64)throw new IllegalArgumentException("Expected 1-64 shops");for(Path file:list){Shop s=ShopStore.JSON.fromJson(Files.readString(file),Shop.class);validate(s);if(!file.getFileName().toString().equals(s.id+".json")||next.put(s.id,s)!=null)throw new IllegalArgumentException("Shop filename must match unique ID");}}SHOPS=Collections.unmodifiableMap(next);}
	/**
	 * Locale.ROOT keeps a dot separator, so multiplier 1.25 prefixes "Premium market: x1.25. " to
	 * the greeting; buy prices are changed only on the ShopStore.copy result.
	 */
	public static Shop priced(MinecraftServer server,Shop shop){Shop s=ShopStore.copy(shop,Shop.class);double multiplier=MarketPriceApi.multiplier(server);s.greeting="Premium market: x"+String.format(Locale.ROOT,"%.2f",multiplier)+". "+shop.greeting;for(ShopConfig.Offer o:s.offers)o.buy=MarketPriceApi.price(server,o.buy,o.priceElasticity);return s;}
	/**
	 * Offers without a matching category count as visible.
	 */
	public static boolean visible(Shop s,ShopConfig.Offer o){return s.categories.stream().filter(c->c.section.equals(o.section)&&c.name.equals(o.category)).findFirst().map(c->c.visible).orElse(true);}
	public static Shop get(String id){return SHOPS.get(id);}
	/**
	 * Writing a .tmp sibling and then moving it over the target avoids leaving a half-written file
	 * at the final path, and a plain replace is used where atomic moves are unsupported. A new map
	 * replaces SHOPS instead of the old one being edited.
	 */
	public static void save(Shop s)throws Exception{validate(s);Path f=directory().resolve(s.id+".json");Path t=f.resolveSibling(s.id+".tmp");Files.writeString(t,ShopStore.JSON.toJson(s));try{Files.move(t,f,StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);}catch(AtomicMoveNotSupportedException e){Files.move(t,f,StandardCopyOption.REPLACE_EXISTING);}TreeMap<String,Shop>map=new TreeMap<>(SHOPS);map.put(s.id,s);SHOPS=Collections.unmodifiableMap(map);}
	/**
	 * Negative stock returns -1. Otherwise the usage keyed shop/offerId is subtracted and floored
	 * at 0, so stock 10 with 12 used gives 0.
	 */
	public static int remaining(ShopStore store,String shop,ShopConfig.Offer o){return o.stock<0?-1:Math.max(0,o.stock-store.data.stockUsed.getOrDefault(shop+"/"+o.id,0));}private ShopDefinitions(){}
}
