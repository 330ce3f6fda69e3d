/*
 * Runs a server-side auction house where every listing, bid, buyout, cancellation, claim, expiry
 * and deferred payout works on a copy of the store's data and ends in commit. commit writes a
 * pending receipt, locks the store, then applies wallet deltas, inventory changes and the new data
 * together through CoinsApi.changeMany, rolling back on failure. Items and coins that cannot be
 * delivered at once become claims, which players collect later or tick pays out. Every public
 * operation that reads state must run on the server thread, and a failed commit leaves the store
 * locked until review is called.
 */
package dev.ralvifen.spshop.auction;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import dev.ralvifen.spcoins.CoinsApi;
import dev.ralvifen.spcore.api.adventure.AdventureApi;
import dev.ralvifen.spcore.permissions.RolePermissions;
import dev.ralvifen.spshop.SellBasket;
import dev.ralvifen.spshop.ShopConfig;
import dev.ralvifen.spshop.ShopItems;
import dev.ralvifen.spshop.SpShop;
import dev.ralvifen.spshop.mixin.AuctionPlayerSaveAccess;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.storage.LevelResource;

public final class AuctionHouse {
  /**
   * One store per running server, keyed by identity. The map is not synchronized, so store()
   * enforces server-thread access.
   */
  private static final Map<MinecraftServer, AuctionStore> STORES = new IdentityHashMap<>();

  public static AuctionStore store(MinecraftServer server) {
    // Reads of STORES and of the store's mutable fields rely on this check to stay
    // single-threaded.
    if (!server.isSameThread()) throw new IllegalStateException("Server thread required");
    AuctionStore v = STORES.get(server);
    if (v == null) throw new IllegalArgumentException("Auction unavailable; inspect server log");
    return v;
  }

  /**
   * Replaces any earlier store for this server. Its data lives under the world folder, while its
   * settings come from the shared config directory.
   */
  public static void load(MinecraftServer server) throws Exception {
    Path settingsFile = FabricLoader.getInstance().getConfigDir().resolve("sp-auction/settings.json");
    AuctionStore store = new AuctionStore(server.getWorldPath(LevelResource.ROOT).resolve("sp-auction"), settingsFile);
    STORES.put(server, store);
    // A locked store still loads, but allowed() and tick() reject or skip every operation until
    // review() unlocks it.
    if (store.locked) SpShop.LOG.error("Auction locked: pending transaction requires console review at {}", store.dir);
  }

  /**
   * Drops both the store and the network state for a stopping server, so a later store() call
   * fails until load runs again.
   */
  public static void clear(MinecraftServer server) {
    STORES.remove(server);
    AuctionNetwork.clear(server);
  }

  public static boolean permitted(ServerPlayer player) {
    // The containerMenu check requires that the player has no other container open, only their own
    // inventory.
    return player.isAlive() && !player.isCreative() && !player.isSpectator()
        && player.containerMenu == player.inventoryMenu
        && RolePermissions.has(player, "sp.auction.use")
        && !AdventureApi.restricted(player);
  }

  /**
   * Throws instead of returning a boolean, so each public operation stops before copying data.
   * Both the general checks and the specific permission node must pass.
   */
  private static void allowed(ServerPlayer player, String node) {
    if (!permitted(player) || !RolePermissions.has(player, node)) throw new IllegalArgumentException("Auction permission and Survival/Adventure required outside restricted areas");
    if (store(player.level().getServer()).locked) throw new IllegalArgumentException("Auction locked for transaction review");
  }

  /**
   * Serializes the full stack, components included, to JSON text. getOrThrow turns a codec error
   * into an exception.
   */
  public static String encode(MinecraftServer server, ItemStack stack) {
    return ItemStack.OPTIONAL_CODEC.encodeStart(server.registryAccess().createSerializationContext(JsonOps.INSTANCE), stack)
        .getOrThrow().toString();
  }

  /**
   * Inverse of encode. Malformed JSON or an unknown item fails with an exception rather than
   * returning an empty stack.
   */
  public static ItemStack decode(MinecraftServer server, String text) {
    return ItemStack.OPTIONAL_CODEC.parse(server.registryAccess().createSerializationContext(JsonOps.INSTANCE),
        JsonParser.parseString(text)).getOrThrow();
  }

  /**
   * Returns an empty string when the item may be listed, otherwise the first reason found, checked
   * from the cheapest test to the full encode.
   */
  public static String problem(MinecraftServer server, ItemStack item) {
    if (item.isEmpty()) return "Empty slot";
    if (store(server).config.excludedItems.contains(BuiltInRegistries.ITEM.getKey(item.getItem()).toString()))
      return "This item cannot be traded";
    if (item.has(DataComponents.CONTAINER) || item.has(DataComponents.BUNDLE_CONTENTS)
        || item.has(DataComponents.WRITTEN_BOOK_CONTENT) || item.has(DataComponents.WRITABLE_BOOK_CONTENT))
      return "Containers and books cannot be auctioned";
    CustomData tag = item.get(DataComponents.CUSTOM_DATA);
    if (tag != null) {
      var nbt = tag.copyTag();
      if (nbt.getBooleanOr("soulbound", false)
          || nbt.getBooleanOr("sp:bound", false)
          || nbt.getBooleanOr("sp_core:bound", false))
        return "Bound item";
    }
    // The size limit is measured on the same JSON text that would be stored in the listing.
    return encode(server, item).length() > 64000 ? "Item data is too large" : "";
  }

  /** Copies one component when present; previews use a small whitelist instead of serializing opaque CustomData/NBT. */
  private static <T> void component(ItemStack source, ItemStack target, DataComponentType<T> type) {
    T value = source.get(type);
    if (value != null) target.set(type, value);
  }

  /**
   * Builds a display copy for clients that carries only selected components, so the listing's full
   * encoded item is never sent for browsing.
   */
  public static String preview(MinecraftServer server, ItemStack item) {
    if (item.isEmpty()) return encode(server, ItemStack.EMPTY);
    // A new stack starts with only the item's default components, and the display name is always
    // set explicitly.
    ItemStack preview = new ItemStack(item.getItem(), item.getCount());
    String name = item.getHoverName().getString();
    // The hover name is cut to at most 128 characters, matching the limit on listing names.
    preview.set(DataComponents.CUSTOM_NAME, Component.literal(name.substring(0, Math.min(128, name.length()))));
    component(item, preview, DataComponents.ITEM_MODEL);
    component(item, preview, DataComponents.POTION_CONTENTS);
    component(item, preview, DataComponents.DYED_COLOR);
    component(item, preview, DataComponents.DAMAGE);
    component(item, preview, DataComponents.MAX_DAMAGE);
    component(item, preview, DataComponents.ENCHANTMENTS);
    component(item, preview, DataComponents.STORED_ENCHANTMENTS);
    component(item, preview, DataComponents.ATTRIBUTE_MODIFIERS);
    component(item, preview, DataComponents.LORE);
    ShopItems.preview(item, preview);
    CustomData custom = item.get(DataComponents.CUSTOM_DATA);
    // Only pet fragments get a custom-data tag, rebuilt with just the pet key instead of copying
    // the whole tag.
    if (custom != null && BuiltInRegistries.ITEM.getKey(item.getItem()).toString().equals("sp_pets:pet_fragment")) {
      String pet = custom.copyTag().getStringOr("sp_pets:pet", "");
      // Values outside 1 to 40 lowercase letters or underscores are dropped, leaving the preview
      // without custom data.
      if (pet.matches("[a-z_]{1,40}")) {
        CompoundTag tag = new CompoundTag();
        tag.putString("sp_pets:pet", pet);
        preview.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
      }
    }
    return encode(server, preview);
  }

  /**
   * The claim reuses the listing's encoded item string unchanged, so the buyer or seller later
   * receives exactly what was posted.
   */
  private static void itemClaim(AuctionStore.Data data, String owner, AuctionStore.Listing listing, String reason) {
    var claim = new AuctionStore.Claim();
    claim.id = UUID.randomUUID().toString(); claim.owner = owner; claim.item = listing.item; claim.name = listing.name; claim.reason = reason;
    data.claims.put(claim.id, claim);
  }

  /**
   * A claim carries either money or an item; claim() uses money > 0 to tell them apart, so zero
   * amounts are never stored.
   */
  private static void moneyClaim(AuctionStore.Data data, String owner, long amount, String reason) {
    if (amount == 0) return;
    var claim = new AuctionStore.Claim();
    claim.id = UUID.randomUUID().toString(); claim.owner = owner; claim.money = amount; claim.reason = reason; claim.name = "Auction proceeds / refund";
    data.claims.put(claim.id, claim);
  }

  /**
   * Adds coins to the pending delta map when the wallet can hold them, otherwise stores them as a
   * money claim for tick to pay later.
   */
  private static void credit(MinecraftServer server, AuctionStore.Data data, Map<UUID, Long> deltas,
      String owner, long amount, String reason) {
    if (amount == 0) return;
    UUID id = UUID.fromString(owner);
    // Earlier deltas in the same transaction count toward the balance, so two credits to one owner
    // cannot together pass the limit.
    long current = CoinsApi.balance(server, id) + deltas.getOrDefault(id, 0L);
    // Writing the test as MAX - amount avoids overflowing balance + amount. For example, if the
    // limit were 100, a balance of 90 plus 20 incoming would become a claim instead.
    if (current <= ShopConfig.MAX_COINS - amount) deltas.merge(id, amount, Math::addExact);
    else moneyClaim(data, owner, amount, reason);
  }

  /**
   * Writes the player's data right away through the player list's AuctionPlayerSaveAccess
   * interface, so inventory changes are persisted together with the auction save.
   */
  private static void savePlayer(ServerPlayer player) {
    ((AuctionPlayerSaveAccess) player.level().getServer().getPlayerList())
        .sp$saveAuctionPlayer(player);
  }

  /**
   * Callers pass a modified copy of the data, not the live object. player and both inventory lists
   * are either all null or all set.
   */
  private static void commit(MinecraftServer server, String operation, AuctionStore.Data next,
      Map<UUID, Long> deltas, ServerPlayer player, List<ItemStack> beforeInventory, List<ItemStack> afterInventory) throws Exception {
    AuctionStore auction = store(server);
    if (auction.locked) throw new IllegalArgumentException("Auction locked for review");
    AuctionStore.Data before = auction.data;
    // Each committed state gets the next revision number, and Math.addExact throws rather than
    // wrapping.
    next.revision = Math.addExact(before.revision, 1L);
    AuctionStore.validate(next);
    JsonObject receipt = new JsonObject();
    receipt.addProperty("id", UUID.randomUUID().toString());
    receipt.addProperty("operation", operation);
    receipt.addProperty("time", System.currentTimeMillis());
    receipt.add("before", AuctionStore.JSON.toJsonTree(before));
    receipt.add("after", AuctionStore.JSON.toJsonTree(next));
    receipt.add("walletDeltas", AuctionStore.JSON.toJsonTree(deltas));
    JsonObject wallets = new JsonObject();
    for (UUID id : deltas.keySet()) wallets.addProperty(id.toString(), CoinsApi.balance(server, id));
    receipt.add("walletBefore", wallets);
    if (player != null) {
      receipt.addProperty("player", player.getStringUUID());
      receipt.add("inventoryBefore", ItemStack.OPTIONAL_CODEC.listOf()
          .encodeStart(server.registryAccess().createSerializationContext(JsonOps.INSTANCE), beforeInventory).getOrThrow());
      receipt.add("inventoryAfter", ItemStack.OPTIONAL_CODEC.listOf()
          .encodeStart(server.registryAccess().createSerializationContext(JsonOps.INSTANCE), afterInventory).getOrThrow());
    }
    Path pending = auction.dir.resolve("pending.json");
    // The receipt records the state before and after, the deltas, wallet balances and inventories,
    // and is written before any change, so an interrupted transaction can be reconstructed by
    // hand.
    AuctionStore.write(pending, AuctionStore.JSON.toJson(receipt));
    // Locking before changing wallets means that if anything below throws, the store stays locked
    // with pending.json in place.
    auction.locked = true;
    try {
      // The first callback applies the new inventory, saves the player and swaps in the new data.
      // The second restores the old data and inventory and attempts both saves, rethrowing the
      // first failure with later ones suppressed.
      boolean ok = CoinsApi.changeMany(server, deltas, () -> {
        if (player != null) {
          ShopItems.apply(player, afterInventory);
          savePlayer(player);
        }
        auction.data = next; auction.save();
      }, () -> {
        auction.data = before;
        if (player != null) ShopItems.apply(player, beforeInventory);
        Exception failure = null;
        try { auction.save(); } catch (Exception e) { failure = e; }
        if (player != null) try { savePlayer(player); } catch (Exception e) { if (failure == null) failure = e; else failure.addSuppressed(e); }
        if (failure != null) throw failure;
      });
      // A false result is treated as a clean refusal: the receipt is deleted and the lock lifted,
      // because nothing was applied.
      if (!ok) { Files.delete(pending); auction.locked = false; throw new IllegalArgumentException("Balance changed or wallet limit reached"); }
      Path history = auction.dir.resolve("history"); Files.createDirectories(history);
      // Successful receipts are kept under history with a timestamp and a random suffix, so names
      // do not collide.
      Files.move(pending, history.resolve(System.currentTimeMillis() + "-" + UUID.randomUUID() + ".json"));
      auction.locked = false;
    } catch (Exception error) {
      // Any exception leaves locked as it was. After a failure inside changeMany that means still
      // locked, and the log shows which pending file to inspect.
      SpShop.LOG.error("Auction transaction failed, pending={} locked={}", pending, auction.locked, error);
      throw error;
    }
  }

  /**
   * Lists part or all of one inventory slot. stamp must match the stamp currently computed for
   * that stack, so a stale client selection is rejected.
   */
  public static String post(ServerPlayer player, int slot, int count, String stamp, String mode, long opening, long buyout, int hours) throws Exception {
    allowed(player, "sp.auction.sell");
    MinecraftServer server = player.level().getServer(); AuctionStore auction = store(server);
    // Slots 0 to 53 index the snapshot returned by ShopItems.snapshot.
    if (slot < 0 || slot >= 54 || count < 1) throw new IllegalArgumentException("Select an item and quantity");
    AuctionRules.prices(mode, opening, buyout);
    if (!auction.config.durationsHours.contains(hours)) throw new IllegalArgumentException("Invalid listing duration");
    // Both limits count only ACTIVE listings. Sold, cancelled and expired ones no longer take up a
    // slot.
    long active = auction.data.listings.values().stream().filter(v -> v.status.equals("ACTIVE")).count(); if (active >= auction.config.maxActiveListings) throw new IllegalArgumentException("Active listing limit reached");
    long owned = auction.data.listings.values().stream().filter(v -> v.status.equals("ACTIVE") && v.owner.equals(player.getStringUUID())).count(); if (owned >= auction.config.maxListingsPerPlayer) throw new IllegalArgumentException("Active listing limit reached");
    List<ItemStack> before = ShopItems.snapshot(player); ItemStack stack = before.get(slot);
    if (!SellBasket.stamp(player, stack).equals(stamp) || count > stack.getCount()) throw new IllegalArgumentException("Inventory changed. Select the item again");
    String problem = problem(server, stack); if (!problem.isEmpty()) throw new IllegalArgumentException(problem);
    ItemStack item = stack.copyWithCount(count);
    var l = new AuctionStore.Listing();
    l.id = UUID.randomUUID().toString(); l.owner = player.getStringUUID(); l.seller = player.getPlainTextName(); l.item = encode(server, item);
    l.name = ShopItems.name(item).getString(); l.name = l.name.substring(0, Math.min(128, l.name.length())); l.count = count; l.mode = mode; l.opening = opening; l.buyout = buyout;
    // Fee, increment and anti-snipe settings are copied into the listing, so later config changes
    // do not affect listings already posted.
    l.created = System.currentTimeMillis(); l.ends = AuctionRules.end(l.created, hours); l.feeBasisPoints = auction.config.feeBasisPoints;
    l.incrementBasisPoints = auction.config.minimumIncrementBasisPoints; l.antiSnipeSeconds = auction.config.antiSnipeSeconds;
    var details = ShopItems.details(item); l.rarity = details.rarity(); l.level = details.level(); l.enhancement = details.enhancement(); l.category = details.category();
    AuctionStore.Data next = auction.copy(); next.listings.put(l.id, l);
    // Each stack is copied before shrinking so the before snapshot stays untouched for the receipt
    // and for rollback.
    ArrayList<ItemStack> after = before.stream().map(ItemStack::copy).collect(Collectors.toCollection(ArrayList::new)); after.get(slot).shrink(count);
    commit(server, "post:" + l.id, next, Map.of(), player, before, after); return "Published " + count + " x " + l.name + ".";
  }

  /**
   * Rejects listings that are missing, no longer ACTIVE, or past their end time, even if tick has
   * not expired them yet.
   */
  private static AuctionStore.Listing listing(AuctionStore.Data data, String id) {
    AuctionStore.Listing l = data.listings.get(id); if (l == null || !l.status.equals("ACTIVE") || l.ends <= System.currentTimeMillis()) throw new IllegalArgumentException("Listing ended. Refresh the market");
    return l;
  }

  /**
   * Takes the bid from the bidder now and refunds the previous leader in the same transaction.
   */
  public static String bid(ServerPlayer player, String id, long amount) throws Exception {
    allowed(player, "sp.auction.bid"); MinecraftServer server = player.level().getServer(); AuctionStore.Data next = store(server).copy(); var l = listing(next, id);
    if (l.owner.equals(player.getStringUUID())) throw new IllegalArgumentException("You cannot bid on your own item");
    if (!l.mode.equals("bid")) throw new IllegalArgumentException("This listing has no bidding");
    long min = AuctionRules.minimumBid(l.opening, l.bid, l.incrementBasisPoints); if (amount < min || amount > AuctionRules.MAX || (l.buyout > 0 && amount >= l.buyout)) throw new IllegalArgumentException("Bid must be at least " + min + " Bronze and below Buyout");
    // A player raising their own bid only needs the difference, because their previous bid is
    // refunded in the same deltas. With a lead of 100 and a new bid of 150, the deltas merge to
    // -50.
    long previous = l.bid; String previousBidder = l.bidder; long available = CoinsApi.balance(server, player.getUUID()) + (previousBidder.equals(player.getStringUUID()) ? previous : 0); if (available < amount) throw new IllegalArgumentException("Not enough money");
    Map<UUID, Long> deltas = new HashMap<>(); deltas.put(player.getUUID(), -amount); if (previous > 0) credit(server, next, deltas, previousBidder, previous, "Outbid refund");
    // Anti-snipe: a bid in the final window pushes the end time out. With 30 seconds configured
    // and 10 seconds left, the listing now ends 30 seconds from now.
    l.bid = amount; l.bidder = player.getStringUUID(); l.bidders.add(l.bidder); long now = System.currentTimeMillis(); if (l.ends - now < l.antiSnipeSeconds * 1000L) l.ends = now + l.antiSnipeSeconds * 1000L;
    commit(server, "bid:" + id, next, deltas, null, null, null); return "Bid placed. You are leading.";
  }

  /**
   * Marks the listing sold, gives the item to the buyer as a claim, and credits the seller with
   * the price minus the listing's stored fee.
   */
  private static void sold(MinecraftServer server, AuctionStore.Data data, AuctionStore.Listing listing, String buyer, long price, Map<UUID, Long> deltas) {
    listing.status = "SOLD"; listing.winner = buyer; listing.bidders.add(buyer); itemClaim(data, buyer, listing, "Purchased / won auction");
    credit(server, data, deltas, listing.owner, AuctionRules.proceeds(price, listing.feeBasisPoints), "Sale proceeds");
  }

  /**
   * Buyout is only possible when a buyout price is set. Any standing bid is refunded to its bidder
   * within the same transaction.
   */
  public static String buy(ServerPlayer player, String id) throws Exception {
    allowed(player, "sp.auction.buy"); MinecraftServer server = player.level().getServer(); AuctionStore.Data next = store(server).copy(); var l = listing(next, id);
    if (l.owner.equals(player.getStringUUID()) || l.buyout < 1) throw new IllegalArgumentException("Cannot buy this listing");
    // As in bid, a buyer who is also the current leader can count their held bid toward the price,
    // since it is refunded by the credit below.
    long available = CoinsApi.balance(server, player.getUUID()) + (l.bidder.equals(player.getStringUUID()) ? l.bid : 0); if (available < l.buyout) throw new IllegalArgumentException("Not enough money");
    Map<UUID, Long> deltas = new HashMap<>(); deltas.put(player.getUUID(), -l.buyout); if (l.bid > 0) credit(server, next, deltas, l.bidder, l.bid, "Buyout ended the auction");
    sold(server, next, l, player.getStringUUID(), l.buyout, deltas); commit(server, "buyout:" + id, next, deltas, null, null, null); return "Purchased. Collect the item in Claim.";
  }

  /**
   * The item goes back as a claim rather than straight into the inventory, so cancelling never
   * needs free inventory space.
   */
  public static String cancel(ServerPlayer player, String id) throws Exception {
    allowed(player, "sp.auction.sell"); MinecraftServer server = player.level().getServer(); AuctionStore.Data next = store(server).copy(); var l = listing(next, id);
    if (!l.owner.equals(player.getStringUUID()) || l.bid > 0) throw new IllegalArgumentException("Only your own listing without bids can be cancelled");
    l.status = "CANCELLED"; itemClaim(next, l.owner, l, "Cancelled listing"); commit(server, "cancel:" + id, next, Map.of(), null, null, null); return "Cancelled. Collect the item in Claim.";
  }

  /**
   * Money claims pass through commit as a wallet delta. Item claims insert the decoded item into a
   * copy of the inventory first.
   */
  public static String claim(ServerPlayer player, String id) throws Exception {
    allowed(player, "sp.auction.use"); MinecraftServer server = player.level().getServer(); AuctionStore.Data next = store(server).copy(); AuctionStore.Claim claim = next.claims.get(id);
    // Removing the claim only from the copy means it stays in the store if the commit or the
    // insert fails.
    if (claim == null || !claim.owner.equals(player.getStringUUID())) throw new IllegalArgumentException("Claim is unavailable"); next.claims.remove(id);
    if (claim.money > 0) {
      commit(server, "claim-money:" + id, next, Map.of(player.getUUID(), claim.money), null, null, null);
    } else {
      List<ItemStack> before = ShopItems.snapshot(player); List<ItemStack> after = before.stream().map(ItemStack::copy).collect(Collectors.toCollection(ArrayList::new));
      // Throwing here happens before commit, so the live data and the claim are unchanged.
      if (!ShopItems.insert(after, List.of(decode(server, claim.item)))) throw new IllegalArgumentException("No inventory/backpack space. Your claim is safe");
      commit(server, "claim-item:" + id, next, Map.of(), player, before, after);
    }
    return "Claim collected.";
  }

  /**
   * Does nothing until load has run, and skips all work while the store is locked awaiting review.
   */
  public static void tick(MinecraftServer server) throws Exception {
    if (!STORES.containsKey(server)) return; AuctionStore auction = store(server); if (auction.locked) return; long now = System.currentTimeMillis();
    // At most 20 expired listings are settled per call, all in one commit; the rest wait for later
    // calls.
    List<String> expired = auction.data.listings.values().stream().filter(v -> v.status.equals("ACTIVE") && v.ends <= now).limit(20).map(v -> v.id).toList();
    if (!expired.isEmpty()) { AuctionStore.Data next = auction.copy(); Map<UUID, Long> deltas = new HashMap<>();
      for (String id : expired) { var l = next.listings.get(id); if (l.bid > 0) sold(server, next, l, l.bidder, l.bid, deltas); else { l.status = "EXPIRED"; itemClaim(next, l.owner, l, "Expired without bids"); } }
      commit(server, "expire", next, deltas, null, null, null); }
    // After any expiry commit, this reads the updated data and pays at most one money claim whose
    // owner's wallet can now hold it.
    AuctionStore.Claim payout = auction.data.claims.values().stream().filter(v -> v.money > 0 && CoinsApi.balance(server, UUID.fromString(v.owner)) <= ShopConfig.MAX_COINS - v.money).findFirst().orElse(null);
    if (payout != null) { AuctionStore.Data next = auction.copy(); next.claims.remove(payout.id); commit(server, "deferred-payout:" + payout.id, next, Map.of(UUID.fromString(payout.owner), payout.money), null, null, null); }
  }

  /**
   * Moves any pending receipt into reviewed and unlocks the store. It does not replay or undo the
   * receipt, so wallets and data remain as the failed transaction left them.
   */
  public static void review(MinecraftServer server) throws Exception {
    AuctionStore auction = store(server); Path file = auction.dir.resolve("pending.json");
    if (Files.exists(file)) { Path dir = auction.dir.resolve("reviewed"); Files.createDirectories(dir); Files.move(file, dir.resolve(System.currentTimeMillis() + "-" + UUID.randomUUID() + ".json")); }
    // The unlock happens even when no pending file existed.
    auction.locked = false;
  }

  private AuctionHouse() {}
}
