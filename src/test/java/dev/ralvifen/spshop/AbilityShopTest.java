/*
 * Exercises buying, extending and toggling a timed ability through the shop screens, and checks
 * that refused ability purchases leave the balance and grants unchanged. Each test starts from a
 * written ability plan file, a reload, a market multiplier of 2 and 10,000 Bronze. The buy helper
 * clicks through the purchase steps in order and reads the server's answer from the client view.
 * The account helper reads the live server store on each call, so assertions see state as it is
 * after each step.
 */
package dev.ralvifen.spshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvifen.spcore.api.economy.MarketPriceApi;
import dev.ralvifen.spshop.client.ShopClient;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Inherits the run folder, the started game and the click, fill and coin helpers, and uses the
 * base class's game start before this class's plan setup.
 */
class AbilityShopTest extends GameTest {
    @BeforeEach
    void policy() throws Exception {
        // Vein Miner: 1 h 50, 3 h unavailable, 6 h 200, forever 1000 (before the market price)
        Files.writeString(run.resolve("config/sp-shop/abilities.json"), "{\"schema\":1,\"plans\":{\"vein_miner\":[50,-1,200,1000]}}");
        // The new plan file only takes effect after the reload, so the reply is checked before any
        // screen is opened.
        assertTrue(game.line("console shopreload").contains("reloaded"));
        // Doubles every configured plan price, so the 1 hour plan's 50 becomes 100 Bronze and the
        // Forever plan's 1000 becomes 2000.
        MarketPriceApi.setMultiplier(game.server(), 2);
        coins(10_000);
    }

    ShopStore.Account account() { return SpShop.store(game.server()).account(game.player().getUUID()); }

    /** Picks a plan on the Abilities tab and confirms it; returns the server's answer. */
    String buy(String plan) throws InterruptedException {
        // The order matters: Confirm purchase exists only after Review purchase, and Review
        // purchase only after a plan is picked.
        click(plan); click("Review purchase"); click("Confirm purchase");
        return ShopClient.view.message;
    }

    @Test
    void abilitiesAreBoughtExtendedAndToggled() throws Exception {
        lines("/shop");
        String shop = click("Abilities");
        // The 3 hours button is inactive because its plan price is -1, and 100 Bronze is shown as
        // 1 Silver.
        assertTrue(shop.contains("(AbilitiesScreen)") && shop.contains("\"3 hours\" (inactive)") && shop.contains("Plan: 1 hour(s)\n  | 1 Silver"), shop);
        assertEquals("Purchased Vein Miner for 100 Bronze. Duration: 1 hour.", buy("1 hour"));
        assertEquals("Purchased Vein Miner for 400 Bronze. Duration: 6 hours.", buy("6 hours"));
        // 10,000 minus 100 minus 400 leaves 9,500.
        assertEquals(9_500, coins());
        assertTrue(game.line("screen").contains("Remaining: 7h"));
        // Durations add: 1 hour plus 6 hours is 7 × 3600 seconds × 20 ticks, which is 504,000
        // ticks.
        assertEquals(7 * 3600 * 20, account().grants.get("vein_miner").remainingTicks);
        click("My Abilities");
        String off = click("Disable ability");
        assertTrue(off.contains("Status: Disabled") && off.contains("\"Enable ability\""), off);
        assertTrue(account().disabled.contains("vein_miner"));
        assertTrue(click("Enable ability").contains("Status: Enabled"));
        assertFalse(account().disabled.contains("vein_miner"));
    }

    @Test
    void abilityRefusalsChangeNothing() throws Exception {
        lines("/shop");
        click("Abilities");
        assertEquals("Purchased Vein Miner for 2000 Bronze. Duration: Forever.", buy("Forever"));
        assertEquals("Already owned permanently", buy("Forever"));
        // Only the first Forever purchase is charged: 10,000 minus 2000 leaves 8,000.
        assertEquals(8_000, coins());
        click("Tree Chopper");
        // Sends the request directly, skipping the screen that would refuse it, so the server-side
        // check is what produces the message.
        ShopClient.send("ability", "vein_miner", 3, "shop", ""); // the screen disables this plan
        lines("screen");
        assertEquals("Duration unavailable", ShopClient.view.message);
        coins(300); // spent elsewhere after the menu was built
        assertEquals("Not enough Bronze", buy("6 hours"));
        assertEquals(300, coins());
        // The refused Tree Chopper purchase granted nothing.
        assertFalse(account().grants.containsKey("tree_chopper"));
        assertTrue(game.line("screen").contains("\"Review purchase\" (inactive)"));
    }
}
