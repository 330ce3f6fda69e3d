/*
 * Runs single-offer buys and sells and basket sells against a player's inventory and coin balance,
 * guarded by an on-disk journal. Before any money moves, begin writes one pending JSON file per
 * player with the action, signed amount, balance, stock use and the inventory before and after. It
 * also adds the shop to an in-memory per-server lock set. trade and sellBasket validate the
 * request and build the target inventory on copies, then journal it and call CoinsApi.change with
 * a commit callback and an undo callback. review moves the pending file into history and rebuilds
 * the shop's lock, while load must have run for the server before begin or review call methods on
 * its set.
 */
package dev.ralvifen.spshop;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import dev.ralvifen.spcoins.CoinsApi;
import dev.ralvifen.spcore.api.adventure.AdventureApi;
import dev.ralvifen.spcore.api.economy.Currency;
import dev.ralvifen.spcore.api.quests.GameplayApi;
import dev.ralvifen.spcore.permissions.RolePermissions;
import dev.ralvifen.spshop.mixin.AuctionPlayerSaveAccess;

import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

public final class ShopTrades {
    /**
     * Maps each server instance to the shop ids named by at least one pending journal file; load
     * fills it and clear drops it.
     */
    private static final Map<MinecraftServer, Set<String>> LOCKS = new IdentityHashMap<>();

    public static Path root(MinecraftServer s) { return s.getWorldPath(LevelResource.ROOT).resolve("sp-shop-transactions"); }
    /**
     * Pending files are named only by player UUID, so each player can have at most one unreviewed
     * trade on disk.
     */
    public static Path pending(ServerPlayer p) { return root(p.level().getServer()).resolve("pending/" + p.getUUID() + ".json"); }

    public static boolean lockedShop(MinecraftServer s, String shop) { return LOCKS.getOrDefault(s, Set.of()).contains(shop); }
    /**
     * A player is blocked by their own pending file for any shop, or by any pending file that
     * names this shop.
     */
    public static boolean locked(ServerPlayer p, String shop) {
        return Files.exists(pending(p)) || LOCKS.getOrDefault(p.level().getServer(), Set.of()).contains(shop);
    }

    /**
     * Rebuilds the lock set from disk by reading the "shop" field of every pending file; if any
     * file fails to read or parse, the exception escapes and the map is left unchanged.
     */
    public static void load(MinecraftServer s) throws Exception {
        HashSet<String> locks = new HashSet<>();
        Path dir = root(s).resolve("pending"); Files.createDirectories(dir);
        try (Stream<Path> files = Files.list(dir)) {
            // Only .json files count, so the .tmp files that begin writes are never treated as
            // journal entries.
            for (Path f : files.filter(x -> x.toString().endsWith(".json")).toList())
                locks.add(JsonParser.parseString(Files.readString(f)).getAsJsonObject().get("shop").getAsString());
        }
        LOCKS.put(s, locks);
    }
    public static void clear(MinecraftServer s) { LOCKS.remove(s); }

    private static JsonElement stacks(ServerPlayer p, List<ItemStack> items) {
        // Uses the player's registry-aware serialization context so item components are encoded;
        // getOrThrow turns an encode error into an exception before anything is written.
        return ItemStack.OPTIONAL_CODEC.listOf().encodeStart(p.registryAccess().createSerializationContext(JsonOps.INSTANCE), items).getOrThrow();
    }

    /**
     * Writes the journal entry for one trade; delta is signed, negative for a buy and positive for
     * a sell, and the basket is recorded only when non-null.
     */
    private static void begin(ServerPlayer p, String shop, String action, ShopConfig.Offer offer, int quantity, long delta, List<ItemStack> before, List<ItemStack> after, JsonElement basket) throws Exception {
        // Checks the lock again right before writing, so a second trade cannot overwrite an
        // existing pending file.
        if (locked(p, shop)) throw new IllegalStateException("Interrupted trade requires staff review");
        JsonObject value = new JsonObject();
        value.addProperty("shop", shop); value.addProperty("offer", offer.id);
        value.addProperty("player", p.getStringUUID()); value.addProperty("operation", UUID.randomUUID().toString());
        value.addProperty("action", action); value.addProperty("quantity", quantity);
        value.addProperty("deltaBronze", delta); value.addProperty("balanceBefore", CoinsApi.balance(p.level().getServer(), p.getUUID()));
        // The shop id and offer id joined with "/" form the same key that trade uses to update
        // stockUsed.
        value.addProperty("stockUsedBefore", SpShop.store(p.level().getServer()).data.stockUsed.getOrDefault(shop + "/" + offer.id, 0));
        if (basket != null) value.add("basket", basket);
        value.add("inventoryBefore", stacks(p, before)); value.add("inventoryAfter", stacks(p, after));
        Path file = pending(p); Files.createDirectories(file.getParent());
        // The entry is written to a uniquely named sibling file and then moved into place, so the
        // pending file never appears half-written; CREATE_NEW fails rather than overwriting.
        Path tmp = file.resolveSibling(p.getUUID() + "." + UUID.randomUUID() + ".tmp");
        try {
            Files.writeString(tmp, ShopStore.JSON.toJson(value), StandardOpenOption.CREATE_NEW);
            // An atomic move is preferred, and a plain move is used where the filesystem rejects
            // it; neither passes REPLACE_EXISTING, so an existing pending file makes the move
            // throw.
            try { Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException e) { Files.move(tmp, file); }
        } finally { Files.deleteIfExists(tmp); }
        // The lock is added only after the pending file is in place.
        LOCKS.get(p.level().getServer()).add(shop);
    }

    /**
     * Closes the player's journal entry: the file moves to history under a random suffix so
     * repeated entries never collide. The shop is then unlocked and locked again if any other
     * pending file still names it.
     */
    public static void review(ServerPlayer p) throws Exception {
        Path file = pending(p); if (!Files.exists(file)) return;
        String shop = JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("shop").getAsString();
        Path history = root(p.level().getServer()).resolve("history"); Files.createDirectories(history);
        Files.move(file, history.resolve(p.getUUID() + "-" + UUID.randomUUID() + ".json"));
        LOCKS.get(p.level().getServer()).remove(shop);
        // The parent of the pending file is the pending directory, so this rescans the remaining
        // entries of all players.
        try (Stream<Path> files = Files.list(file.getParent())) {
            for (Path other : files.filter(f -> f.toString().endsWith(".json")).toList()) {
                if (JsonParser.parseString(Files.readString(other)).getAsJsonObject().get("shop").getAsString().equals(shop))
                    LOCKS.get(p.level().getServer()).add(shop);
            }
        }
    }

    /**
     * Requires a non-null shop and a living player in Survival or Adventure, not Spectator, with
     * no other container open, both permissions, and no adventure restriction.
     */
    public static boolean allowed(ServerPlayer p, ShopDefinitions.Shop shop) {
        return shop != null && p.isAlive() && !p.isCreative() && !p.isSpectator()
                && p.containerMenu == p.inventoryMenu
                && RolePermissions.has(p, "sp.shop.use") && RolePermissions.has(p, shop.permission)
                && !AdventureApi.restricted(p);
    }

    /**
     * Returns a message for the player: every validation failure returns before the journal is
     * written. An unknown shopId throws from requireNonNull instead of returning a message.
     */
    public static String trade(ServerPlayer p, String shopId, String action, String id, int quantity) throws Exception {
        ShopStore store = SpShop.store(p.level().getServer());
        ShopDefinitions.Shop shop = ShopDefinitions.priced(p.level().getServer(), Objects.requireNonNull(ShopDefinitions.get(shopId)));
        if (!allowed(p, shop)) return "Shop permission and Survival/Adventure required outside expeditions or Builder.";
        if (locked(p, shopId)) return "Interrupted trade: staff review required.";
        ShopConfig.Offer offer = shop.offers.stream().filter(o -> o.id.equals(id) && o.enabled && ShopDefinitions.visible(shop, o)).findFirst().orElse(null);
        // Quantity must be 1 to 64, and the action must be exactly "buy" or "sell".
        if (offer == null || quantity < 1 || quantity > 64 || !List.of("buy", "sell").contains(action))
            return "Invalid offer or quantity.";
        ItemStack template = ShopDefinitions.template(offer);
        long unit = action.equals("buy") ? offer.buy : offer.sell;
        // A negative unit price disables that direction, while zero is still tradeable.
        if (unit < 0) return action.equals("buy") ? "Buying disabled." : "Selling disabled.";
        // multiplyExact throws on overflow. For example, a unit of 250 and a quantity of 64 gives
        // a price of 16000, and an offer.count of 16 gives 1024 items.
        long price = Math.multiplyExact(unit, quantity);
        int count = Math.multiplyExact(offer.count, quantity);
        boolean buying = action.equals("buy");
        int remaining = ShopDefinitions.remaining(store, shopId, offer);
        // A negative remaining value means unlimited stock, so the stock check applies only when
        // it is zero or more.
        if (buying && remaining >= 0 && quantity > remaining) return "Not enough stock.";
        long balance = CoinsApi.balance(p.level().getServer(), p.getUUID());
        if (buying && balance < price) return "Not enough money.";
        // Written as balance > MAX_COINS - price, not balance + price > MAX_COINS, so the
        // comparison itself cannot overflow.
        if (!buying && balance > ShopConfig.MAX_COINS - price) return "Wallet limit reached.";
        // after holds deep copies, so the material removal and item insertion below never touch
        // the snapshot that undo restores.
        List<ItemStack> before = ShopItems.snapshot(p), after = before.stream().map(ItemStack::copy).collect(Collectors.toCollection(ArrayList::new));
        if (buying) {
            for (ShopConfig.ItemCost cost : offer.requirements) {
                // Each requirement matches a plain stack of the item, so stacks carrying extra
                // components do not count toward it.
                ItemStack required = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(cost.item)));
                int need = Math.multiplyExact(cost.count, quantity);
                int have = after.stream().filter(i -> ItemStack.isSameItemSameComponents(i, required)).mapToInt(ItemStack::getCount).sum();
                if (have < need) return "Not enough required materials: " + need + " x " + required.getHoverName().getString();
                // Takes from the slots in order. With a need of 10 and stacks of 6 and 8, the
                // first stack empties and the second drops to 4.
                for (ItemStack stack : after) if (need > 0 && ItemStack.isSameItemSameComponents(stack, required)) {
                    int take = Math.min(need, stack.getCount()); stack.shrink(take); need -= take;
                }
            }
            // Insertion happens after the materials are removed, so the slots they free can hold
            // the bought items.
            if (!ShopItems.insert(after, List.of(template.copyWithCount(count)))) return "Not enough inventory space.";
        } else {
            // Only stacks whose components equal the template's are counted or taken, so modified
            // items are never sold.
            int available = after.stream().filter(s -> ItemStack.isSameItemSameComponents(s, template)).mapToInt(ItemStack::getCount).sum();
            if (available < count) return "Not enough matching plain items. Customized equipment is protected.";
            int left = count;
            for (ItemStack stack : after) if (left > 0 && ItemStack.isSameItemSameComponents(stack, template)) {
                int take = Math.min(left, stack.getCount()); stack.shrink(take); left -= take;
            }
        }
        // The stock use and revision are captured before journaling, so the undo callback restores
        // them exactly.
        String key = shopId + "/" + offer.id; int used = store.data.stockUsed.getOrDefault(key, 0); long revision = store.data.revision;
        // begin sits outside the try: if it throws, nothing has changed and the exception reaches
        // the caller.
        begin(p, shopId, action, offer, quantity, buying ? -price : price, before, after, null);
        try {
            // Callbacks given to CoinsApi.change: the first applies the new inventory, records
            // stock on limited buys and saves with the next revision; the second puts back the
            // snapshot, the old stock use and the old revision.
            boolean paid = CoinsApi.change(p.level().getServer(), p.getUUID(), buying ? -price : price, !buying, () -> {
                ShopItems.apply(p, after);
                // Stock is counted only for buys of limited offers (stock >= 0), and addExact
                // throws on overflow.
                if (buying && offer.stock >= 0) store.data.stockUsed.put(key, Math.addExact(used, quantity));
                store.data.revision = revision + 1; store.save();
            }, () -> { ShopItems.apply(p, before); store.data.stockUsed.put(key, used); store.data.revision = revision; store.save(); });
            // When the change is refused, review clears the journal so the player is not left
            // locked.
            if (!paid) { review(p); return "Balance changed. Nothing traded."; }
            ((AuctionPlayerSaveAccess) p.level().getServer().getPlayerList()).sp$saveAuctionPlayer(p);
            // The journal is cleared only after the player's data has been saved through the mixin
            // accessor.
            review(p);
            GameplayApi.emit(p, buying ? "sp_game:shop_buy" : "sp_game:shop_sell");
            return (buying ? "Bought " : "Sold ") + count + " x " + template.getHoverName().getString()
                    + " for " + Currency.format(price) + (buying && !offer.requirements.isEmpty() ? " plus required materials." : ".");
        } catch (Exception error) {
            // Any exception after the journal was written leaves the pending file and the lock in
            // place, so the player and the shop stay blocked until review runs.
            SpShop.LOG.error("Trade requires review player={} shop={}", p.getUUID(), shopId, error);
            return "Save interrupted. Shop locked for staff review; no automatic refund.";
        }
    }

    /**
     * SellBasket.plan turns the quoted stacks and lines into a payout total, an item count and the
     * resulting inventory. The journal then records the lines as the basket and the line count as
     * the quantity.
     */
    public static String sellBasket(ServerPlayer p, String shopId, List<ItemStack> quoted, List<SellBasket.Line> lines) throws Exception {
        ShopStore store = SpShop.store(p.level().getServer());
        ShopDefinitions.Shop shop = ShopDefinitions.priced(p.level().getServer(), Objects.requireNonNull(ShopDefinitions.get(shopId)));
        if (!allowed(p, shop)) return "Shop permission and Survival/Adventure required outside expeditions or Builder.";
        if (locked(p, shopId)) return "Interrupted trade: staff review required.";
        List<ItemStack> before = ShopItems.snapshot(p);
        SellBasket.Plan plan = SellBasket.plan(p, shop, quoted, before, lines);
        long balance = CoinsApi.balance(p.level().getServer(), p.getUUID());
        if (balance > ShopConfig.MAX_COINS - plan.total()) return "Wallet limit reached. Nothing sold.";
        // This throwaway offer only supplies the "basket" id for the journal and stock fields; it
        // is never traded or stored.
        ShopConfig.Offer marker = new ShopConfig.Offer(); marker.id = "basket";
        long revision = store.data.revision;
        begin(p, shopId, "sell_basket", marker, lines.size(), plan.total(), before, plan.after(), ShopStore.JSON.toJsonTree(lines));
        try {
            // Basket sells change no stock use, so the commit and undo callbacks move only the
            // inventory and revision.
            boolean paid = CoinsApi.change(p.level().getServer(), p.getUUID(), plan.total(), true, () -> {
                ShopItems.apply(p, plan.after()); store.data.revision = revision + 1; store.save();
            }, () -> { ShopItems.apply(p, before); store.data.revision = revision; store.save(); });
            if (!paid) { review(p); return "Balance changed. Nothing sold."; }
            ((AuctionPlayerSaveAccess) p.level().getServer().getPlayerList()).sp$saveAuctionPlayer(p);
            review(p); GameplayApi.emit(p, "sp_game:shop_sell");
            return "Sold " + plan.items() + " items for " + Currency.format(plan.total()) + ".";
        } catch (Exception error) {
            SpShop.LOG.error("Basket trade requires review player={} shop={}", p.getUUID(), shopId, error);
            return "Save interrupted. Shop locked for staff review; no automatic refund.";
        }
    }
    /**
     * Static utility; it cannot be instantiated.
     */
    private ShopTrades() { }
}
