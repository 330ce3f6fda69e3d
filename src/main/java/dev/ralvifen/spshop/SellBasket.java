/*
 * Builds per-slot sale quotes for a player's inventory and later checks a submitted basket against
 * them. quotes pairs each slot with the first accepting offer, a trimmed preview stack, a SHA-256
 * stamp of the full stack and a reason text. plan then requires each chosen slot to still match
 * both its quoted stack and its stamp. It computes the payment and the post-sale inventory on
 * copies and leaves current untouched.
 */
package dev.ralvifen.spshop;

import com.mojang.serialization.JsonOps;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Quotes inventory slots for selling and validates a bulk sale into the resulting inventory. */
public final class SellBasket {
	public record Line(int slot, int quantity, String stamp) {}
	public record Quote(int slot, String stack, String offer, int count, int pack, long price, String stamp, String reason) {}
	public record Plan(List<ItemStack> after, long total, int items) {}
	/**
	 * Hashes the stack's full JSON encoding, so a change to count or components gives a different
	 * stamp; an encoding or digest failure is rethrown as IllegalStateException.
	 */
	public static String stamp(ServerPlayer p, ItemStack stack) {
		try { String json = ItemStack.OPTIONAL_CODEC.encodeStart(p.registryAccess().createSerializationContext(JsonOps.INSTANCE), stack).getOrThrow().toString();
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8))); } catch (Exception e) { throw new IllegalStateException(e); }
	}
	/**
	 * Takes the first enabled, visible offer with a non-negative sell price whose template has the
	 * same item and components; an offer with sell -1 never matches here.
	 */
	public static ShopConfig.Offer offer(ShopDefinitions.Shop shop, ItemStack stack) { return shop.offers.stream().filter(o -> o.enabled && ShopDefinitions.visible(shop, o) && o.sell >= 0 && ItemStack.isSameItemSameComponents(stack, ShopDefinitions.template(o))).findFirst().orElse(null); }
	/** Copies a single component from source to target when present. */
	private static <T> void component(ItemStack source, ItemStack target, DataComponentType<T> type) { T value = source.get(type); if (value != null) target.set(type, value); }
	/**
	 * Builds a display-only stack with the same item and count, the name as plain text, four
	 * visual components and, for pet fragments, a custom-data tag holding only the pet id; no
	 * other component of the source is carried over.
	 */
	private static ItemStack preview(ItemStack source) {
		if (source.isEmpty()) return ItemStack.EMPTY;
		ItemStack view = new ItemStack(source.getItem(), source.getCount());
		// Plain-text name, capped at 128 characters.
		view.set(DataComponents.CUSTOM_NAME, Component.literal(source.getHoverName().getString().substring(0, Math.min(128, source.getHoverName().getString().length()))));
		// Visual components only.
		component(source, view, DataComponents.ITEM_MODEL);
		component(source, view, DataComponents.CUSTOM_MODEL_DATA);
		component(source, view, DataComponents.POTION_CONTENTS);
		component(source, view, DataComponents.DYED_COLOR);
		// Pet fragments keep only their pet id from the custom data.
		var data = source.get(DataComponents.CUSTOM_DATA);
		if (data != null && BuiltInRegistries.ITEM.getKey(source.getItem()).toString().equals("sp_pets:pet_fragment")) {
			String id = data.copyTag().getStringOr("sp_pets:pet", "");
			// An id that is not 1 to 40 lowercase letters or underscores is dropped, leaving the
			// preview without custom data.
			if (id.matches("[a-z_]{1,40}")) {
				var tag = new CompoundTag(); tag.putString("sp_pets:pet", id);
				view.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
			}
		}
		return view;
	}
	public static List<Quote> quotes(ServerPlayer p, ShopDefinitions.Shop shop, List<ItemStack> inventory) {
		List<Quote> quotes = new ArrayList<>();
		for (int i = 0; i < inventory.size(); i++) {
			ItemStack stack = inventory.get(i); ShopConfig.Offer offer = stack.isEmpty() ? null : offer(shop, stack);
			String encoded = ItemStack.OPTIONAL_CODEC.encodeStart(p.registryAccess().createSerializationContext(JsonOps.INSTANCE), preview(stack)).getOrThrow().toString();
			// The reason is empty only for a sellable slot; for example, 3 items against an offer
			// with count 4 gives "Not enough for one sale pack." Slots with no matching offer
			// report pack 1 and price 0.
			quotes.add(new Quote(i, encoded, offer == null ? "" : offer.id, stack.getCount(), offer == null ? 1 : offer.count, offer == null ? 0 : offer.sell, stamp(p, stack), stack.isEmpty() ? "Empty slot" : offer == null ? "This shop does not accept this item or its custom properties." : stack.getCount() < offer.count ? "Not enough for one sale pack." : ""));
		}
		return quotes;
	}
	public static Plan plan(ServerPlayer p, ShopDefinitions.Shop shop, List<ItemStack> quoted, List<ItemStack> current, List<Line> lines) {
		// Both inventories must have exactly 54 slots, and the basket must have 1 to 54 lines.
		if (quoted.size() != 54 || current.size() != 54 || lines == null || lines.isEmpty() || lines.size() > 54) throw new IllegalArgumentException("Select items for the basket.");
		// after starts as copies of current, so shrinking in the loop never touches the live
		// stacks, and a line that throws discards the partial result.
		var slots = new HashSet<Integer>(); var after = new ArrayList<>(current.stream().map(ItemStack::copy).toList()); long total = 0; int items = 0;
		for (Line line : lines) {
			if (line == null || line.slot < 0 || line.slot >= 54 || !slots.add(line.slot) || line.quantity < 1) throw new IllegalArgumentException("Invalid or duplicate basket slot.");
			// A slot passes only if it still equals its quoted stack and its stamp equals the one
			// sent back with the line.
			ItemStack stack = current.get(line.slot); if (!ItemStack.matches(quoted.get(line.slot), stack) || !stamp(p, stack).equals(line.stamp)) throw new IllegalArgumentException("Inventory changed. Review the basket again.");
			// Quantity must be whole packs: with offer.count 16, 32 passes and 20 is rejected.
			ShopConfig.Offer offer = offer(shop, stack); if (offer == null || line.quantity > stack.getCount() || line.quantity % offer.count != 0) throw new IllegalArgumentException("Item or quantity is not accepted by this shop.");
			// Pays sell per pack, so 32 items at count 16 and sell 5 add 10; addExact and
			// multiplyExact throw ArithmeticException on overflow instead of wrapping.
			total = Math.addExact(total, Math.multiplyExact(offer.sell, line.quantity / offer.count)); items = Math.addExact(items, line.quantity); after.get(line.slot).shrink(line.quantity);
		}
		return new Plan(after, total, items);
	}
	private SellBasket() {}
}
