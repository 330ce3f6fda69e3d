/*
 * Covers the ability HUD element, the merchants list and classic shop screen reached from the
 * shop, and opening screens through the public shop API. The HUD test plants a grant directly in
 * the server store, advances ticks and reads both the rendered screen text and the client's skill
 * snapshot. The merchants test adds a second shop by copying the general file with a new id and
 * name, then turns the gambling entry on through the editor and checks it appears. The API test
 * checks open requests succeed for a known shop and gambling and all fail in Creative.
 */
package dev.ralvifen.spshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvifen.spcore.api.shop.ShopApi;
import dev.ralvifen.spcore.client.hud.HudRegistry;
import dev.ralvifen.spshop.client.ShopClient;

import java.nio.file.Files;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.Test;

class HudDirectoryTest extends AdminGameTest {
    /** Job 15: a grant shows in the HUD after the 20-tick live snapshot, during play and over the inventory with the wallet. */
    @Test
    void abilityHudDuringPlayAndOverInventory() throws Exception {
        // The HUD element must be registered before any snapshot can show it.
        assertTrue(HudRegistry.ELEMENTS.stream().anyMatch(e -> e.id().equals("sp_shop:abilities")));
        coins(1000);
        ShopStore store = SpShop.store(game.server());
        // 72,000 ticks is one hour at 20 ticks per second.
        ShopStore.Grant grant = new ShopStore.Grant(); grant.remainingTicks = 72_000;
        store.account(game.player().getUUID()).grants.put("night_vision", grant);
        // Nothing shows yet because the client view only updates on the 20-tick snapshot.
        assertFalse(lines("screen").contains("Golden Carrot"));
        lines("tick 20");
        assertTrue(lines("screen").contains("sp_shop:abilities: [Golden Carrot]"));
        long seconds = ShopClient.view.skills.getFirst().seconds;
        lines("tick 40");
        // 40 ticks at 20 per second lower the remaining time by 2 seconds.
        assertEquals(seconds - 2, ShopClient.view.skills.getFirst().seconds);
        // icons during play switched off: gone from the HUD, still drawn over the inventory next to the wallet
        store.data.config.hudGameplayIcons = false;
        lines("tick 20");
        assertFalse(lines("screen").contains("Golden Carrot"));
        // 1000 Bronze is shown as 10 Silver.
        assertTrue(lines("inventory", "screen").contains("| Wallet: 10 Silver"));
        Screen inventory = Minecraft.getInstance().gui.screen();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        // Fires the screen's after-render event by hand with a fresh graphics object and the mouse
        // off screen, so the drawn items can be inspected.
        ScreenEvents.afterExtract(inventory).invoker().afterExtract(inventory, g, -1, -1, 0);
        assertEquals("Golden Carrot", g.items.getFirst().getHoverName().getString());
    }

    /** Job 16: the shop screen reaches the merchants list (other shops, gambling once shown by the editor) and the classic screen. */
    @Test
    void merchantsAndClassicScreenFromShop() throws Exception {
        coins(1000);
        // Changing both the id and the display name makes the copy load as a separate shop rather
        // than replacing the general one.
        Files.writeString(run.resolve("config/sp-shop/shops/mine.json"), read(EditorTest.GENERAL).replace("\"General Store\"", "\"Mine Supplies\"").replace("\"id\": \"general\"", "\"id\": \"mine\""));
        lines("console shopreload", "/shop");
        String list = click("Merchants");
        // Gambling is missing from the list until the editor turns its button on.
        assertTrue(list.contains("(ShopDirectoryScreen)") && list.contains("\"General Store\"") && !list.contains("Gambling"), list);
        assertTrue(click("Mine Supplies").contains("| Mine Supplies"));
        assertTrue(click("Merchants", "Back").contains("(ShopScreen)"));
        String receipt = click("Classic view", "Items", "Resources", "All", "Oak Log ×1", "Buy: 8", "Confirm purchase / sale");
        assertTrue(receipt.contains("(LegacyShopScreen)") && receipt.contains("| Bought 1 x Oak Log for 8 Bronze."), receipt);
        lines("close", "console op Player", "/shopedit");
        click("Gambling button", "Show Gambling: Off", "Back", "Save to world");
        lines("close", "/shop");
        assertTrue(click("Merchants", "Mystery Trader (Gambling)").contains("(GamblingScreen)"));
    }

    /** Job 17: another mod opens a shop or gambling through ShopApi; unknown ids and Creative players are refused. */
    @Test
    void shopApiOpensForAnotherMod() throws Exception {
        assertTrue(ShopApi.open(game.player(), "general"));
        assertTrue(lines("", "screen").contains("(ShopScreen)"));
        assertTrue(ShopApi.open(game.player(), "gambling"));
        assertTrue(lines("", "screen").contains("(GamblingScreen)"));
        lines("close", "/gamemode creative");
        // The whole expression is false only when each of the three calls returns false, so every
        // call is made.
        assertFalse(ShopApi.open(game.player(), "general") || ShopApi.open(game.player(), "gambling") || ShopApi.open(game.player(), "nosuch"));
        assertTrue(lines("", "screen").contains("HUD (no screen open)"));
    }
}
