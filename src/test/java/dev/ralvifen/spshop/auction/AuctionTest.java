/*
 * Runs the auction house end to end, both by clicking the client screen and by calling
 * AuctionHouse directly. It covers publishing, bidding, buyouts, cancelling, claims, market
 * browsing, expiry on tick, wallet-cap payouts, the pending-receipt lock, refusals, the late-bid
 * extension and request throttling. Helpers read the live server store, set balances through
 * CoinsApi, and read what the client last received through AuctionClient.view. Each assertion on
 * message() or the view rows depends on the click or line before it having reached the server and
 * come back.
 */
package dev.ralvifen.spshop.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvifen.mmorpg.equipment.AffixRules;
import dev.ralvifen.mmorpg.equipment.Affixes;
import dev.ralvifen.spcoins.CoinsApi;
import dev.ralvifen.spshop.GameTest;
import dev.ralvifen.spshop.SellBasket;
import dev.ralvifen.spshop.ShopItems;
import dev.ralvifen.spshop.client.AuctionClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.impl.Launcher;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class AuctionTest extends GameTest {
    /**
     * Fetched through the current game's server on every call, so it still reads the right store
     * after a test restarts the game.
     */
    private AuctionStore store() { return AuctionHouse.store(game.server()); }
    private AuctionStore.Listing listing(String id) { return store().data.listings.get(id); }
    /**
     * Claims are matched by the owner's UUID string. Money claims are the ones holding more than
     * zero coins, and every other claim counts as an item claim.
     */
    private List<AuctionStore.Claim> claims(String name, boolean money) {
        String owner = PlayerList.uuidOf(name).toString();
        return store().data.claims.values().stream().filter(c -> c.owner.equals(owner) && (c.money > 0) == money).toList();
    }
    private long coins(String name) { return CoinsApi.balance(game.server(), PlayerList.uuidOf(name)); }
    private void coins(String name, long value) throws Exception { CoinsApi.set(game.server(), PlayerList.uuidOf(name), value); }
    private String message() { return AuctionClient.view.message; }
    private static ItemStack stack(String id, int count) { return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(id)), count); }
    /**
     * Adds up the counts of every matching stack in the snapshot, so an item split across several
     * slots is counted as one total.
     */
    private int count(ServerPlayer p, String id) {
        return ShopItems.snapshot(p).stream().filter(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).toString().equals(id)).mapToInt(ItemStack::getCount).sum();
    }
    /**
     * Twenty ticks give the server's periodic work, such as settlement and payouts, a chance to
     * run before the test asserts.
     */
    private void tick20() { for (int i = 0; i < 20; i++) game.tick(); }

    /**
     * Rows are clicked by their index on the page being shown, so the right tab or page must
     * already be open. The first row whose name and count both match is chosen.
     */
    private void select(String name, int count) throws InterruptedException {
        List<AuctionNetwork.Row> rows = AuctionClient.view.rows;
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).name.equals(name) && rows.get(i).count == count) { click("listing:" + i); return; }
        throw new AssertionError(name + " x" + count + " not listed");
    }
    private void publish(String tab, int slot, String quantity, String... prices) throws InterruptedException {
        click(tab, "slot:" + slot);
        fill("quantity", quantity);
        // The price arguments come in pairs of field name then value, for example "priceGold",
        // "1".
        for (int i = 0; i < prices.length; i += 2) fill(prices[i], prices[i + 1]);
        click("Publish", "Confirm publication");
        assertTrue(message().startsWith("Published"), message());
    }

    /** Posts straight through AuctionHouse and returns the new listing id. */
    private String post(ServerPlayer p, int slot, int count, String mode, long opening, long buyout, int hours) throws Exception {
        // Stamps the slot's current content so the server can notice if the inventory has changed.
        // The returned id is the last listing in the store's iteration order, which these tests
        // treat as the newest post.
        AuctionHouse.post(p, slot, count, SellBasket.stamp(p, ShopItems.snapshot(p).get(slot)), mode, opening, buyout, hours);
        return store().data.listings.values().stream().reduce((a, b) -> b).orElseThrow().id;
    }
    private void refused(String reason, Executable action) {
        // The refusal must carry exactly this message, not just be an IllegalArgumentException.
        assertEquals(reason, assertThrows(IllegalArgumentException.class, action).getMessage());
    }

    @Test
    void sellAuctionBidOutbidRaiseBuyOutCancelAndClaim() throws Exception {
        // The balances below show that 1 Silver is 100 Bronze and 1 Gold is 10,000 Bronze.
        coins("Player", 0); coins("Bob", 100_000); coins("Carl", 100_000);
        lines("/give minecraft:diamond 10", "/give minecraft:iron_sword 1", "/auction");
        publish("Sell", 0, "5", "priceGold", "1");
        publish("Start auction", 1, "1", "bidSilver", "1", "priceSilver", "50");
        publish("Sell", 0, "1", "priceGold", "2");
        click("My listings");
        select("Diamond", 1);
        click("Cancel listing", "Confirm cancellation");
        assertEquals("Cancelled. Collect the item in Claim.", message());
        click("Claim");
        select("Diamond", 1);
        click("Collect", "Confirm claim");
        assertEquals("Claim collected.", message());
        // Ten diamonds minus the five listed; the single listed diamond was cancelled and
        // collected back, leaving 5.
        assertEquals(5, count(game.player(), "minecraft:diamond"));

        lines("login Bob", "/auction");
        select("Iron Sword", 1);
        click("Place bid", "Confirm bid");
        assertEquals("Bid placed. You are leading.", message());
        // The opening bid of 1 Silver (100 Bronze) is held from Bob's balance.
        assertEquals(99_900, coins("Bob"));
        lines("login Carl", "/auction");
        select("Iron Sword", 1);
        click("Place bid", "Confirm bid");
        // Carl's bid is pre-filled at the minimum, 100 plus 5% = 105, and Bob's 100 is refunded.
        assertEquals(99_895, coins("Carl"));
        assertEquals(100_000, coins("Bob"));

        lines("login Bob", "/auction");
        click("My bids");
        assertEquals("Outbid", AuctionClient.view.rows.getFirst().status);
        select("Iron Sword", 1);
        // A bid of 2 Silver and 0 Bronze is 200, which beats Carl's 105, so Carl is refunded.
        fill("bidSilver", "2"); fill("bidBronze", "0");
        click("Place bid", "Confirm bid");
        assertEquals("Leading", AuctionClient.view.rows.getFirst().status);
        assertEquals(100_000, coins("Carl"));
        // Raising an own lead charges only the difference.
        fill("bidSilver", "3");
        click("Place bid", "Confirm bid");
        // Bob now has 300 held in total: 100,000 - 300 = 99,700.
        assertEquals(99_700, coins("Bob"));
        // The 50 Silver buyout (5000) charges only what exceeds Bob's held 300: 99,700 - 4700 =
        // 95,000.
        click("Buyout", "Confirm Buyout");
        assertEquals("Purchased. Collect the item in Claim.", message());
        assertEquals(95_000, coins("Bob"));
        click("Market");
        select("Diamond", 5);
        click("Buyout", "Confirm Buyout");
        // Five diamonds at 1 Gold cost 10,000 Bronze.
        assertEquals(85_000, coins("Bob"));
        click("Claim");
        assertEquals(2, AuctionClient.view.rows.size());
        // Each collected claim leaves the list, so index 0 is the next claim every time.
        for (int i = 0; i < 2; i++) click("listing:0", "Collect", "Confirm claim");
        assertEquals(1, count(game.player(), "minecraft:iron_sword"));
        assertEquals(5, count(game.player(), "minecraft:diamond"));
        // The seller receives both sales less the 5% fee: 5000 becomes 4750 and 10,000 becomes
        // 9500.
        assertEquals(4750 + 9500, coins("Player"));
    }

    @Test
    void marketFiltersSortsSearchesAndPages() throws Exception {
        ServerPlayer p = game.player();
        p.getInventory().setItem(0, stack("minecraft:diamond", 7));
        p.getInventory().setItem(1, stack("minecraft:iron_ingot", 1));
        p.getInventory().setItem(2, Affixes.create(BuiltInRegistries.ITEM.getValue(Identifier.parse("minecraft:iron_sword")), AffixRules.Rarity.RARE, 1, 5));
        // Seven sales of one diamond each, priced from 700 down to 100, with every post taking one
        // diamond from slot 0.
        for (int i = 7; i > 0; i--) post(p, 0, 1, "sale", 0, i * 100, 24);
        post(p, 1, 1, "sale", 0, 50, 72);
        post(p, 2, 1, "bid", 900, 0, 12);
        lines("/auction");
        assertEquals(8, AuctionClient.view.rows.size());
        // Nine listings give a first page of eight rows and a second page holding the rest.
        assertEquals(2, AuctionClient.view.pages);
        click(">");
        assertEquals(List.of("Diamond"), AuctionClient.view.rows.stream().map(r -> r.name).toList());
        // Each button shows the current setting and a click moves it to the next one. After this
        // click the rows sort by ascending price, and "<" goes back to page one.
        click("Sort: Newest", "<");
        assertEquals(List.of(50L, 100L, 200L), AuctionClient.view.rows.stream().limit(3).map(r -> r.price).toList());
        click("Sort: Price");
        assertEquals("Rare Iron Sword", AuctionClient.view.rows.getFirst().name);
        click("Category: All");
        assertEquals(List.of("Rare Iron Sword"), AuctionClient.view.rows.stream().map(r -> r.name).toList());
        // Three more clicks reach Materials, which keeps the diamond and ingot listings.
        click("Category: Weapons", "Category: Armor", "Category: Equipment");
        assertEquals(8, AuctionClient.view.rows.size());
        click("Category: Materials", "Rarity: All");
        assertEquals(8, AuctionClient.view.rows.size());
        click("Rarity: PLAIN", "Rarity: NORMAL", "Rarity: COMMON", "Rarity: UNCOMMON");
        assertEquals(List.of("Rare Iron Sword"), AuctionClient.view.rows.stream().map(r -> r.name).toList());
        click("Rarity: RARE", "Rarity: EPIC", "Rarity: LEGENDARY");
        // The search ignores case: "INGOT" finds Iron Ingot.
        fill("Search", "INGOT");
        click("Go");
        assertEquals(List.of("Iron Ingot"), AuctionClient.view.rows.stream().map(r -> r.name).toList());
        fill("Search", "");
        // The box was just emptied, so its placeholder text appearing in the screen dump would
        // mean the box lost focus.
        assertFalse(lines("tick 100", "screen").contains("Search items..."), "the refresh every 100 ticks unfocused the search box");
    }

    @Test
    void expiredListingsSettleOnTick() throws Exception {
        ServerPlayer seller = game.player(), bob = game.server().join("Bob");
        coins("Player", 0); coins("Bob", 1000);
        seller.getInventory().setItem(0, stack("minecraft:iron_sword", 1));
        seller.getInventory().setItem(1, stack("minecraft:diamond", 5));
        String sword = post(seller, 0, 1, "bid", 100, 0, 24), gems = post(seller, 1, 5, "sale", 0, 1000, 24);
        // The bid is above the 100 opening, so the sword has a winner when it ends.
        AuctionHouse.bid(bob, sword, 150);
        tick20();
        assertEquals("ACTIVE", listing(sword).status);
        // Moving the end back to the creation time makes both listings overdue without waiting 24
        // hours.
        listing(sword).ends = listing(sword).created; listing(gems).ends = listing(gems).created;
        tick20();
        assertEquals("SOLD", listing(sword).status);
        assertEquals(bob.getStringUUID(), listing(sword).winner);
        assertEquals("EXPIRED", listing(gems).status);
        // The winning bid of 150 minus the rounded-down 5% fee: 150 - 7 = 143.
        assertEquals(143, coins("Player"));
        // Bob's 150 stays charged as the winning price: 1000 - 150 = 850.
        assertEquals(850, coins("Bob"));
        assertEquals("Purchased / won auction", claims("Bob", false).getFirst().reason);
        assertEquals("Expired without bids", claims("Player", false).getFirst().reason);
        // The expired sale's claim holds all five diamonds as one encoded stack.
        assertEquals(5, AuctionHouse.decode(game.server(), claims("Player", false).getFirst().item).getCount());
    }

    @Test
    void payoutPastTheWalletCapWaitsAsAClaim() throws Exception {
        ServerPlayer seller = game.player(), bob = game.server().join("Bob");
        // The seller has room for only 100 more Bronze, less than the 4750 in proceeds, so the
        // payout is kept as a money claim.
        coins("Player", CoinsApi.CAP - 100); coins("Bob", 5000);
        seller.getInventory().setItem(0, stack("minecraft:diamond", 5));
        AuctionHouse.buy(bob, post(seller, 0, 5, "sale", 0, 5000, 24));
        assertEquals(0, coins("Bob"));
        assertEquals(CoinsApi.CAP - 100, coins("Player"));
        AuctionStore.Claim claim = claims("Player", true).getFirst();
        assertEquals(4750, claim.money);
        refused("Balance changed or wallet limit reached", () -> AuctionHouse.claim(seller, claim.id));
        // A refused claim must not leave the house locked.
        assertFalse(store().locked);
        tick20();
        assertEquals(1, claims("Player", true).size());
        // Once there is room, the next ticks pay the claim out without any action from the player
        // and remove it.
        coins("Player", 0);
        tick20();
        assertEquals(4750, coins("Player"));
        assertTrue(claims("Player", true).isEmpty());
    }

    @Test
    void pendingReceiptLocksTheHouseUntilConsoleReview() throws Exception {
        game.player().getInventory().setItem(0, stack("minecraft:diamond", 5));
        String id = post(game.player(), 0, 5, "sale", 0, 1000, 24);
        listing(id).ends = listing(id).created;
        // Saving before the restart keeps the forced end time in the file that the new server
        // loads.
        store().save();
        Path dir = run.resolve("world/sp-auction");
        // A pending.json holding only an empty object, present at start, is enough to lock the
        // house.
        Files.writeString(dir.resolve("pending.json"), "{}");
        game = Launcher.start(run);
        assertTrue(lines("/auction", "screen").contains("Auction locked: staff transaction review required."));
        tick20();
        // While the house is locked, ticks do not settle the listing even though it is overdue.
        assertEquals("ACTIVE", listing(id).status);
        game.player().getInventory().setItem(1, stack("minecraft:diamond", 1));
        refused("Auction locked for transaction review", () -> post(game.player(), 1, 1, "sale", 0, 10, 24));
        // The same command run by the player leaves the house locked, while the console run below
        // unlocks it.
        lines("/auction review");
        assertTrue(store().locked);
        assertTrue(lines("console auction review").contains("auction unlocked"));
        assertFalse(Files.exists(dir.resolve("pending.json")));
        // pending.json is gone and the reviewed folder holds one file.
        try (var reviewed = Files.list(dir.resolve("reviewed"))) { assertEquals(1, reviewed.count()); }
        tick20();
        // After the unlock, the next ticks settle the overdue listing.
        assertEquals("EXPIRED", listing(id).status);
    }

    @Test
    void refusalsChangeNothingAndLateBidsExtendTheEnd() throws Exception {
        ServerPlayer seller = game.player(), bob = game.server().join("Bob"), carl = game.server().join("Carl");
        coins("Bob", 4000); coins("Carl", 4000);
        seller.getInventory().setItem(0, stack("minecraft:iron_sword", 1));
        seller.getInventory().setItem(1, stack("minecraft:diamond", 5));
        seller.getInventory().setItem(2, stack("sp_coins:spcoin", 1));
        String auction = post(seller, 0, 1, "bid", 1000, 5000, 24), sale = post(seller, 1, 2, "sale", 0, 4500, 24);
        // The store revision is compared after all the refusals below, to show that none of them
        // changed the store.
        long revision = store().data.revision;
        refused("You cannot bid on your own item", () -> AuctionHouse.bid(seller, auction, 2000));
        refused("Bid must be at least 1000 Bronze and below Buyout", () -> AuctionHouse.bid(bob, auction, 999));
        // A bid equal to the buyout is refused, because a bid must stay below the buyout.
        refused("Bid must be at least 1000 Bronze and below Buyout", () -> AuctionHouse.bid(bob, auction, 5000));
        refused("This listing has no bidding", () -> AuctionHouse.bid(bob, sale, 1000));
        // Bob has 4000 but the sale costs 4500.
        refused("Not enough money", () -> AuctionHouse.buy(bob, sale));
        refused("Cannot buy this listing", () -> AuctionHouse.buy(seller, sale));
        refused("Only your own listing without bids can be cancelled", () -> AuctionHouse.cancel(bob, sale));
        // A stamp that does not match the slot's content is refused before anything is taken.
        refused("Inventory changed. Select the item again", () -> AuctionHouse.post(seller, 1, 1, "stale", "sale", 0, 10, 24));
        // 5 hours is not an accepted duration; 12, 24 and 72 are accepted in these tests.
        refused("Invalid listing duration", () -> post(seller, 1, 1, "sale", 0, 10, 5));
        refused("This item cannot be traded", () -> post(seller, 2, 1, "sale", 0, 10, 24));
        assertEquals(revision, store().data.revision);
        // Five diamonds minus the two listed; none of the refused posts took any.
        assertEquals(3, count(seller, "minecraft:diamond"));
        assertEquals(4000, coins("Bob"));

        AuctionHouse.bid(bob, auction, 1000);
        refused("Only your own listing without bids can be cancelled", () -> AuctionHouse.cancel(seller, auction));
        // With Bob's bid at 1000, the minimum next bid is 1000 + 5% = 1050.
        refused("Bid must be at least 1050 Bronze and below Buyout", () -> AuctionHouse.bid(carl, auction, 1049));
        // A bid with 10 s left pushes the end to 60 s (antiSnipeSeconds) after the bid; Bob gets his bid back.
        listing(auction).ends = System.currentTimeMillis() + 10_000;
        long before = System.currentTimeMillis();
        AuctionHouse.bid(carl, auction, 1050);
        assertTrue(listing(auction).ends >= before + 60_000, "end not extended");
        assertEquals(4000, coins("Bob"));
        // Carl's bid of 1050 is held: 4000 - 1050 = 2950.
        assertEquals(2950, coins("Carl"));
    }

    @Test
    void staleTokensAndHurriedRequestsAreDropped() throws Exception {
        game.player().getInventory().setItem(0, stack("minecraft:iron_sword", 1));
        String id = post(game.player(), 0, 1, "bid", 100, 0, 24);
        coins("Bob", 1000);
        lines("login Bob", "/auction");
        AuctionNetwork.Request q = new AuctionNetwork.Request();
        // The token comes from the client's last view. Once a request using it has been answered,
        // that token no longer acts, as the stale check below shows.
        q.action = "bid"; q.id = id; q.amount = 100; q.token = AuctionClient.view.token;
        String stale = q.token;
        // Waiting 160 ms clears the 150 ms gap required between requests.
        send(q, 160);
        assertEquals(100, listing(id).bid);
        q.amount = 200; q.token = AuctionClient.view.token;
        // This request is sent straight after the previous one, so it falls inside the 150 ms
        // window and is dropped.
        send(q, 0);
        assertEquals(100, listing(id).bid, "request within 150 ms acted");
        q.token = stale;
        send(q, 160);
        assertEquals(100, listing(id).bid, "stale token acted");
        q.token = AuctionClient.view.token;
        send(q, 160);
        assertEquals(200, listing(id).bid);
    }

    private void send(AuctionNetwork.Request q, long wait) throws InterruptedException {
        // The sleep before sending is what spaces requests apart. The empty line fed to the game
        // afterwards is what the tests use to let the packet be handled before they read the
        // store.
        Thread.sleep(wait);
        ClientPlayNetworking.send(new AuctionNetwork.Action(AuctionStore.JSON.toJson(q)));
        game.line("");
    }
}
