/*
 * Tests the trade paths between the client screens and the server: opening shops, buying with
 * materials and stock, selling from the inventory and the sale basket, and the refusals for each.
 * Before each test a second mine shop is written and reloaded, and recorded gameplay events are
 * cleared so each test sees only its own. Helpers count items from the shop's inventory snapshot,
 * build item stacks, and count files in the trade journal folders. The refusal tests check
 * messages from the client view and then prove coins, items, stock, journals and events did not
 * change.
 */
package dev.ralvifen.spshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvifen.mmorpg.crafting.CraftInventory;
import dev.ralvifen.spcore.api.economy.MarketPriceApi;
import dev.ralvifen.spcore.api.quests.GameplayApi;
import dev.ralvifen.spshop.client.ShopClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ShopTradeTest extends GameTest {
    /** A second shop: a limited diamond needing iron, logs sold in packs of 4, with market-following price. */
    static final String MINE = """
        {"id":"mine","name":"Mine Shop","portrait":"minecraft:diamond","offers":[
         {"id":"gem","item":"minecraft:diamond","category":"Gems","buy":100,"sell":40,"stock":2,"priceElasticity":1,
          "requirements":[{"item":"minecraft:iron_ingot","count":2}]},
         {"id":"logs","item":"minecraft:oak_log","category":"Gems","buy":10,"sell":5,"count":4}]}""";

    @BeforeEach
    void mineShop() throws Exception {
        Files.writeString(run.resolve("config/sp-shop/shops/mine.json"), MINE);
        assertTrue(game.line("console shopreload").contains("reloaded"));
        // The event list is shared across tests, so without clearing it the event checks would see
        // earlier tests' events.
        GameplayApi.EVENTS.clear();
    }

    /**
     * Sums stack counts of this item over the shop's inventory snapshot, so split stacks count
     * together.
     */
    int count(String id) {
        return ShopItems.snapshot(game.player()).stream().filter(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).toString().equals("minecraft:" + id)).mapToInt(ItemStack::getCount).sum();
    }
    static ItemStack stack(String id, int count) { return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("minecraft:" + id)), count); }
    Path journal(String dir) { return ShopTrades.root(game.server()).resolve(dir); }
    /**
     * A folder that does not exist yet counts as 0 files.
     */
    long files(String dir) throws Exception { try (var s = Files.list(journal(dir))) { return s.count(); } catch (java.nio.file.NoSuchFileException e) { return 0; } }

    @Test
    void shopCommandOpensMenuWithPricesAndStockOrRefuses() throws Exception {
        // With the multiplier at 1.5 the gem's 100 shows as 150, written "1s 50b", while the
        // general Oak Log still shows 8b.
        MarketPriceApi.setMultiplier(game.server(), 1.5);
        String general = lines("/shop", "screen");
        assertTrue(general.contains("(ShopScreen)") && general.contains("General Store") && general.contains("Oak Log\n  | 8b\n  | ∞"), general);
        String mine = lines("/shop mine", "screen");
        assertTrue(mine.contains("Mine Shop") && mine.contains("x1.50") && mine.contains("Diamond\n  | 1s 50b\n  | 2\n"), mine);
        game.line("close");
        assertTrue(lines("/shop nowhere").contains("Shop unavailable or access denied"));
        lines("/gamemode creative");
        // Creative players are refused and no screen opens.
        assertTrue(lines("/shop").contains("Shop unavailable or access denied"));
        assertTrue(game.line("screen").contains("HUD (no screen open)"));
    }

    @Test
    void buyPaysTakesMaterialsCountsStockAndJournals() throws Exception {
        coins(1000);
        game.player().getInventory().setItem(0, stack("iron_ingot", 5));
        lines("/shop mine");
        // The + button raises the quantity to 2.
        click("Diamond"); click("+");
        String after = click("Buy items");
        assertTrue(after.contains("Bought 2 x Diamond for 2 Silver") && after.contains("Diamond\n  | 1s \n  | 0\n"), after);
        // 2 diamonds at 100 Bronze each: 1000 minus 200 leaves 800.
        assertEquals(800, coins());
        assertEquals(2, count("diamond"));
        // 5 iron minus 2 × 2 leaves 1.
        assertEquals(1, count("iron_ingot"));
        assertEquals(2, SpShop.store(game.server()).data.stockUsed.get("mine/gem"));
        assertEquals(0, files("pending"));
        // A completed trade leaves no pending journal file and one history file.
        assertEquals(1, files("history"));
        assertTrue(GameplayApi.EVENTS.contains(new GameplayApi.Event(game.player().getUUID(), "sp_game:shop_buy")));
    }

    @Test
    void buyRefusalsChangeNothing() throws Exception {
        coins(1000);
        lines("/shop mine");
        click("Diamond");
        click("Buy items");
        assertEquals("Not enough required materials: 2 x Iron Ingot", ShopClient.view.message);
        game.player().getInventory().setItem(0, stack("iron_ingot", 8));
        // Quantity 3 is more than the stock of 2.
        ShopClient.send("buy", "gem", 3, "shop", ""); // more than the stock of 2 (the screen disables this)
        lines("screen");
        assertEquals("Not enough stock.", ShopClient.view.message);
        MarketPriceApi.setMultiplier(game.server(), 2); // the open menu still shows the old price
        click("Buy items");
        // The price the open menu sent no longer matches the server's, so the trade is refused for
        // review.
        assertEquals("Settings changed. Review the updated price and retry.", ShopClient.view.message);
        coins(150); // spent elsewhere after the menu was built
        click("Buy items");
        // 150 Bronze is below the current price.
        assertEquals("Not enough money.", ShopClient.view.message);
        // Slot 0 keeps the iron, and every other slot and the 18 backpack slots are filled with
        // full stacks, so the diamond has nowhere to go.
        for (int i = 1; i < 36; i++) game.player().getInventory().setItem(i, stack("cobblestone", 64));
        for (int i = 0; i < 18; i++) CraftInventory.backpack(game.player()).set(i, stack("cobblestone", 64));
        coins(1000);
        // Reopening rebuilds the menu with the current price so only the space check can refuse.
        lines("/shop mine");
        click("Diamond");
        click("Buy items");
        assertEquals("Not enough inventory space.", ShopClient.view.message);
        assertEquals(1000, coins());
        assertEquals(8, count("iron_ingot"));
        assertEquals(0, count("diamond"));
        assertFalse(SpShop.store(game.server()).data.stockUsed.containsKey("mine/gem"));
        // No refusal wrote any journal file.
        assertEquals(0, files("history") + files("pending"));
        assertTrue(GameplayApi.EVENTS.isEmpty());
    }

    @Test
    void sellTabSellsPlainItemsAndProtectsCustomisedOnes() throws Exception {
        coins(100);
        game.player().getInventory().setItem(0, stack("oak_log", 10));
        ItemStack named = stack("oak_log", 5); named.set(DataComponents.CUSTOM_NAME, Component.literal("Heirloom"));
        game.player().getInventory().setItem(1, named);
        lines("/shop");
        String sell = click("Sell");
        // The custom-named stack in slot 1 is inactive and the plain stack in slot 0 is not.
        assertTrue(sell.contains("(ShopSellScreen)") && sell.contains("\"slot:1\" (inactive)") && !sell.contains("\"slot:0\" (inactive)"), sell);
        click("slot:0");
        assertTrue(click("Sell all").contains("Sold 10 items for 20 Bronze."));
        // 10 logs at 2 Bronze each add 20 to the 100.
        assertEquals(120, coins());
        assertEquals(5, count("oak_log"));
        assertEquals("Heirloom", game.player().getInventory().getItem(1).getHoverName().getString());
    }

    /** The refresh every 40 ticks rebuilds the screen but leaves the search box focused for typing. */
    @Test
    void searchBoxesKeepFocusAcrossRefresh() throws Exception {
        lines("/shop"); fill("Search shop", "");
        // The placeholder hint is missing after the 40-tick refresh, which the test takes as the
        // box still being focused.
        assertFalse(lines("tick 40", "screen").contains("Search items..."));
        click("Sell"); fill("Search inventory", "");
        assertFalse(lines("tick 40", "screen").contains("Search your inventory..."));
    }

    @Test
    void sellActionTakesOnlyPlainItems() throws Exception {
        coins(100);
        ItemStack named = stack("oak_log", 5); named.set(DataComponents.CUSTOM_NAME, Component.literal("Heirloom"));
        game.player().getInventory().setItem(0, named);
        game.player().getInventory().setItem(1, stack("oak_log", 3));
        lines("/shop");
        ShopClient.send("sell", "oak_log", 4, "shop", "");
        lines("screen");
        // Only 3 plain logs exist; the named 5 are not counted, so selling 4 is refused.
        assertEquals("Not enough matching plain items. Customized equipment is protected.", ShopClient.view.message);
        ShopClient.send("sell", "oak_log", 3, "shop", "");
        lines("screen");
        assertEquals("Sold 3 x Oak Log for 6 Bronze.", ShopClient.view.message);
        assertEquals(106, coins());
        // The plain stack in slot 1 is the one taken, and the named stack in slot 0 keeps its 5.
        assertTrue(game.player().getInventory().getItem(1).isEmpty());
        assertEquals(5, game.player().getInventory().getItem(0).getCount());
        assertTrue(GameplayApi.EVENTS.contains(new GameplayApi.Event(game.player().getUUID(), "sp_game:shop_sell")));
    }

    @Test
    void basketSellsSeveralSlotsInWholePacks() throws Exception {
        game.player().getInventory().setItem(0, stack("oak_log", 10));
        game.player().getInventory().setItem(1, stack("diamond", 2));
        lines("/shop mine");
        click("Sell"); click("slot:0"); click("slot:1");
        // 10 logs make 2 whole packs of 4 at 5 Bronze, 10 Bronze, and 2 diamonds at 40 make 80,
        // for 90 Bronze; 8 logs and 2 diamonds are 10 items.
        assertTrue(click("Sell all").contains("Sold 10 items for 90 Bronze."));
        assertEquals(90, coins());
        // The 2 logs that do not fill a pack stay in the inventory.
        assertEquals(2, count("oak_log"));
        assertEquals(0, count("diamond"));
    }

    @Test
    void basketRefusesChangedStacksAndBrokenPacks() throws Exception {
        game.player().getInventory().setItem(0, stack("oak_log", 10));
        game.player().getInventory().setItem(1, stack("diamond", 2));
        lines("/shop mine");
        click("Sell"); click("slot:0"); click("slot:1");
        // Giving a log changes the inventory after the basket was filled, so the saved slot no
        // longer matches.
        lines("/give oak_log 1");
        String refused = click("Sell all");
        // The whole sale is refused and the basket then holds 1 line.
        assertTrue(refused.contains("Inventory changed.") && refused.contains("SALE BASKET (1)"), refused);
        // Takes slot 0's current stamp, so the next two refusals come from the quantity and slot
        // checks, not from the inventory change.
        String stamp = ShopClient.view.inventory.get(0).stamp();
        // 6 is not a whole number of 4-log packs.
        ShopClient.sellBasket(List.of(new SellBasket.Line(0, 6, stamp)));
        lines("screen");
        assertEquals("Rejected: Item or quantity is not accepted by this shop.", ShopClient.view.message);
        // The same slot twice in one basket is refused even though each quantity of 4 is valid.
        ShopClient.sellBasket(List.of(new SellBasket.Line(0, 4, stamp), new SellBasket.Line(0, 4, stamp)));
        lines("screen");
        assertEquals("Rejected: Invalid or duplicate basket slot.", ShopClient.view.message);
        assertEquals(0, coins());
        // 10 logs plus the given one make 11, none sold.
        assertEquals(11, count("oak_log"));
        assertEquals(2, count("diamond"));
    }
}
