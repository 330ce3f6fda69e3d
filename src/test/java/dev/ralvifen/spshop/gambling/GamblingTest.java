/*
 * Tests the gambling screen: quotes priced by RPG level and the market multiplier, purchases that
 * charge once and deliver a rolled item, reloads that void open quotes only when they succeed,
 * refusals that charge nothing, console recovery of a stuck journal, and refusal when the RPG mod
 * is absent. A purchase is made by picking an offer, asking for a quote with Gamble, then spending
 * it with Confirm purchase. Results are read from GamblingClient.view and from the inventory
 * snapshot, and a per-player pending journal file marks a purchase in progress.
 */
package dev.ralvifen.spshop.gambling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvifen.mmorpg.MmorpgMod;
import dev.ralvifen.mmorpg.crafting.CraftInventory;
import dev.ralvifen.mmorpg.crafting.CraftRecipes;
import dev.ralvifen.mmorpg.equipment.Affixes;
import dev.ralvifen.mmorpg.equipment.Equipment;
import dev.ralvifen.spcore.api.economy.MarketPriceApi;
import dev.ralvifen.spshop.GameTest;
import dev.ralvifen.spshop.client.GamblingClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.impl.Launcher;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GamblingTest extends GameTest {
    private UUID id() { return game.player().getUUID(); }
    private String message() { return GamblingClient.view.message; }
    private Path pending() { return GambleJournal.pending(game.player()); }

    /**
     * Confirm purchase spends the quote that Gamble just fetched for the selected offer, so the
     * three clicks must happen in this order.
     */
    private void buy(String label) throws InterruptedException {
        click(label);
        click("Gamble");
        click("Confirm purchase");
    }

    /**
     * Matches stacks by registry id across the player's CraftInventory snapshot.
     */
    private List<ItemStack> found(String item) {
        return CraftInventory.snapshot(game.player()).stream()
                .filter(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).toString().equals(item)).toList();
    }

    @AfterEach
    void reset() {
        // The RPG level and the backpack are kept per UUID for the whole JVM.
        MmorpgMod.setLevel(id(), 1);
        // Emptying the backpack removes the coal that the refusal test leaves behind.
        Collections.fill(CraftInventory.backpack(game.player()), ItemStack.EMPTY);
    }

    @Test
    void gambleQuotesByLevelAndMarketAndDeliversRolledEquipment() throws Exception {
        MmorpgMod.setLevel(id(), 11);
        MarketPriceApi.setMultiplier(game.server(), 1.5);
        coins(10_000);
        String screen = lines("/gamble", "screen");
        assertTrue(screen.contains("(GamblingScreen)") && screen.contains("Level 11  |  Economy x1.50"), screen);
        // 500 * (1 + .06 * 10 + .002 * 100) * 1.5; the level-10 Diamond Sword is offered at level 11.
        assertTrue(screen.contains("Iron Sword\n  | 13 Silver 50 Bronze") && screen.contains("Diamond Sword"), screen);
        buy("Iron Sword");
        // The quoted 13 Silver 50 Bronze is 1350 Bronze.
        assertEquals(10_000 - 1350, coins());
        List<ItemStack> swords = found("minecraft:iron_sword");
        assertEquals(1, swords.size());
        String rarity = Affixes.data(swords.get(0)).rarity().name();
        int level = swords.get(0).get(Equipment.DATA).itemLevel();
        // At level 11 the rolled item level must fall between 6 and 15.
        assertTrue(level >= 6 && level <= 15, "item level " + level);
        assertEquals("Received " + rarity + " Iron Sword (item level " + level + ").", message());
        // A finished purchase leaves no pending journal behind.
        assertFalse(Files.exists(pending()));
    }

    @Test
    void petPoolDeliversOneFragment() throws Exception {
        coins(1000);
        lines("/gamble");
        buy("Pet Fragment");
        // The pet fragment costs 300 here: 1000 - 700.
        assertEquals(700, coins());
        List<ItemStack> fragments = found("sp_pets:pet_fragment");
        assertEquals(1, fragments.size());
        // Reads the pet name from the custom data, or an empty string when the key is absent.
        String pet = fragments.get(0).get(DataComponents.CUSTOM_DATA).copyTag().getStringOr("sp_pets:pet", "");
        assertTrue(pet.equals("wolf") || pet.equals("fox"), pet);
        assertTrue(message().startsWith("Received 1 x Pet Fragment: "), message());
    }

    @Test
    void reloadInvalidatesQuotesOnlyWhenItSucceeds() throws Exception {
        coins(10_000);
        Path settings = Gambling.settings();
        String good = Files.readString(settings);
        lines("/gamble");
        click("Iron Sword");
        click("Gamble");
        // Coal is no equipment: the whole file is rejected and the open quote stays valid.
        Files.writeString(settings, good.replace("minecraft:shield", "minecraft:coal"));
        assertTrue(lines("console gamble reload").contains("previous settings retained"));
        click("Confirm purchase");
        // The quote taken before the failed reload still buys at 500.
        assertEquals(9500, coins(), message());
        Files.writeString(settings, good);
        // A new quote is taken before the good reload, so the successful reload is what voids it.
        click("Gamble");
        assertTrue(lines("console gamble reload").contains("Gambling settings reloaded."));
        click("Confirm purchase");
        assertTrue(message().startsWith("The quote changed or expired."), message());
        assertEquals(9500, coins());
        // Only the first purchase delivered a sword.
        assertEquals(1, found("minecraft:iron_sword").size());
        // The refusal sent a fresh quote, which buys.
        click("Gamble");
        click("Confirm purchase");
        // The second purchase costs 500: 9500 - 500 = 9000.
        assertEquals(9000, coins(), message());
    }

    @Test
    void refusalsChargeAndDeliverNothing() throws Exception {
        coins(10_000);
        lines("/gamble");
        click("Iron Sword");
        click("Gamble");
        // The balance drops after the quote; the server checks it again.
        coins(499);
        click("Confirm purchase");
        assertEquals("Not enough Bronze.", message());
        // Nothing was taken from the 499.
        assertEquals(499, coins());
        // All 54 slots full: nothing may be charged.
        coins(10_000);
        // Full coal stacks fill all 36 inventory slots, and the next line fills the backpack the
        // same way.
        for (int i = 0; i < 36; i++) game.player().getInventory().setItem(i, new ItemStack(CraftRecipes.item("minecraft:coal"), 64));
        Collections.fill(CraftInventory.backpack(game.player()), new ItemStack(CraftRecipes.item("minecraft:coal"), 64));
        click("Iron Sword");
        click("Refresh");
        click("Gamble");
        click("Confirm purchase");
        assertEquals("Make room for any possible result. Nothing charged.", message());
        // The refusal left the balance at 10,000, with nothing charged.
        assertEquals(10_000, coins());
        // A level-10 offer was never quoted at level 1, so a hand-made request is refused.
        Thread.sleep(160); // the mod drops requests within 150 ms of the last
        // Sends a buy request for an offer that was never quoted at this level.
        GamblingClient.send("buy", "diamond_sword");
        lines("tick");
        assertTrue(message().startsWith("The quote changed or expired."), message());
        assertEquals(10_000, coins());
        // Refusals leave no pending journal.
        assertFalse(Files.exists(pending()));
    }

    @Test
    void recoverArchivesAPendingJournal() throws Exception {
        coins(10_000);
        List<ItemStack> inventory = CraftInventory.snapshot(game.player());
        // A journal started by hand, as an interrupted purchase would leave it, makes the screen
        // open locked.
        GambleJournal.begin(game.player(), "iron_sword", 500, inventory, inventory);
        lines("/gamble");
        assertTrue(GamblingClient.view.locked);
        GamblingClient.send("buy", "iron_sword");
        lines("tick");
        assertEquals("Interrupted transaction requires administrator review.", message());
        // Players without the admin node cannot recover.
        lines("/gamble recover Player");
        // The journal is still in place after the player's attempt.
        assertTrue(Files.exists(pending()));
        assertTrue(lines("console gamble recover Player").contains("Gamble journal archived"));
        assertFalse(Files.exists(pending()));
        try (var history = Files.list(GambleJournal.root(game.player()).resolve("history"))) {
            // The archived journal sits in history with "-staff-reviewed-" in its file name.
            assertTrue(history.anyMatch(f -> f.getFileName().toString().contains("-staff-reviewed-")));
        }
        click("Refresh");
        // With the journal archived, a refresh shows the screen unlocked, and the balance is
        // untouched.
        assertFalse(GamblingClient.view.locked);
        assertEquals(10_000, coins());
    }

    @Test
    void withoutRpgGambleIsRefused() throws Exception {
        // The property is set only around a fresh game started in its own directory, and it is
        // cleared in finally so that later starts load the RPG mod again.
        System.setProperty("spshop.noMmorpg", "true");
        try {
            game = Launcher.start(run.resolve("no-rpg"));
            String out = lines("/gamble") + game.line("screen");
            assertTrue(out.contains("Gambling: Requires permission") && !out.contains("GamblingScreen"), out);
            // Reloading the settings also fails without the RPG mod.
            assertTrue(lines("console gamble reload").contains("Invalid gambling settings"));
            assertFalse(Gambling.available(game.server()));
        } finally {
            System.clearProperty("spshop.noMmorpg");
        }
    }
}
