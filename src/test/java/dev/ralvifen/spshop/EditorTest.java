/*
 * Drives the in-game shop editor and the admin console commands, then checks the files they write
 * and the server state they change. A small abstract base adds JSON file reading, offer lookup by
 * id and a stop-and-start restart on top of the shared game helpers. The editor tests click
 * through menus, fill fields, apply drafts and save, then compare the shop file and the shared
 * settings file. The command test covers reload with a bad file, stock use and restock, and a
 * pending trade journal that locks the shop after a restart until a console recovery archives it.
 */
package dev.ralvifen.spshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;


import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.Launcher;

import org.junit.jupiter.api.Test;

/** File helpers and a restart, shared by the admin, HUD and persistence tests. */
abstract class AdminGameTest extends GameTest {
    /**
     * Paths are resolved against the test's run folder.
     */
    String read(String file) throws Exception { return Files.readString(run.resolve(file)); }
    JsonObject json(String file) throws Exception { return JsonParser.parseString(read(file)).getAsJsonObject(); }
    /**
     * Returns the first offer whose id matches, or null when none does.
     */
    JsonObject offer(JsonObject root, String id) {
        for (var o : root.getAsJsonArray("offers")) if (o.getAsJsonObject().get("id").getAsString().equals(id)) return o.getAsJsonObject();
        return null;
    }
    /**
     * Replaces the game field, so later helper calls reach the new server.
     */
    void restart() throws Exception { game.stop(); game = Launcher.start(run); }
}

class EditorTest extends AdminGameTest {
    /**
     * Relative paths under the run folder; other test classes reuse them.
     */
    static final String GENERAL = "config/sp-shop/shops/general.json", SETTINGS = "config/sp-shop/settings.json";

    /** Job 13: the editor edits an offer, HUD placement and the gambling button; Save to world writes both files. */
    @Test
    void editorSavesToShopFileAndSharedSettings() throws Exception {
        // The saved revision is read first so the save can be checked to raise it by exactly one.
        long revision = json(SETTINGS).get("revision").getAsLong();
        lines("console op Player", "/shopedit");
        click("Sections", "Items", "Resources", "Resources", "Cobblestone ×1 | All");
        fill("Buy Bronze (-1 = off)", "6"); fill("Stock packs (-1 = unlimited)", "5");
        assertTrue(click("Apply").contains("Applied to draft."));
        fill("Sell Bronze (-1 = off)", "abc");
        // A field that fails to parse is refused with the parser's message and the draft keeps its
        // earlier valid values.
        assertTrue(click("Apply").contains("Invalid value: For input string: \"abc\""));
        click("Back", "Back", "Back", "Back", "Back", "HUD placement");
        fill("X offset", "40");
        // The Gambling toggle is clicked while its label reads Off, and the saved file then holds
        // showGambling true.
        assertTrue(click("Apply", "Back", "Gambling button", "Show Gambling: Off", "Back", "Save to world").contains("| Settings saved"));
        JsonObject cobble = offer(json(GENERAL), "cobblestone"), settings = json(SETTINGS), config = settings.getAsJsonObject("config");
        // Sell still reads 1 because the rejected "abc" never reached the draft.
        assertEquals(6, cobble.get("buy").getAsLong()); assertEquals(5, cobble.get("stock").getAsInt()); assertEquals(1, cobble.get("sell").getAsLong());
        // The offer is written to the shared settings too, not only to the shop file.
        assertEquals(6, offer(config, "cobblestone").get("buy").getAsLong());
        assertEquals(40, config.get("hudX").getAsInt()); assertTrue(config.get("showGambling").getAsBoolean());
        assertEquals(revision + 1, settings.get("revision").getAsLong());
    }

    /** ↓ moves an offer past its visible neighbour even where other groups' offers lie between them in the shared list. */
    @Test
    void arrowsReorderOffersWithinTheirGroup() throws Exception {
        lines("console op Player", "/shopedit");
        click("Sections", "Items", "Equipment", "Weapons");
        // Clicks the widget numbered two past the spear's button and then reads the screen; the
        // assertion expects the spear listed after the sword.
        String moved = lines("click " + (Integer.parseInt(index("button", "Wooden Spear ×1 | Wood")) + 2), "screen");
        assertTrue(moved.indexOf("Stone Sword") < moved.indexOf("Wooden Spear"), moved);
    }

    /** Invalid drafts are refused with their message, by the editor or by the server, and write nothing. */
    @Test
    void invalidSavesAreRefusedAndChangeNothing() throws Exception {
        // Snapshots both files so every refused save can be proven to have written nothing.
        String general = read(GENERAL), settings = read(SETTINGS);
        lines("console op Player", "/shopedit");
        click("HUD placement"); fill("Icon size (8–24)", "30");
        // An icon size of 30 lies outside 8–24 and the whole settings save is refused.
        assertTrue(click("Apply", "Back", "Save to world").contains("| Invalid global settings"));
        lines("close", "/shopedit");
        click("Sections", "Items", "Resources", "Resources", "Cobblestone ×1 | All");
        fill("Potion ID (empty for ordinary items)", "minecraft:swiftness");
        // This refusal comes from the server's check on save, not from the field's parser.
        assertTrue(click("Apply", "Back", "Back", "Back", "Back", "Back", "Save to world").contains("| Rejected: Potion components require a potion item"));
        assertEquals(general, read(GENERAL)); assertEquals(settings, read(SETTINGS));
        lines("close", "/shopedit");
        click("Sections", "Name");
        fill("Name", "Abilities");
        // "Abilities" is already in use as a section name, so renaming another section to it is
        // refused.
        assertTrue(click("Apply").contains("Use a unique name (1–40 characters)"));
    }

    /** Job 14: /shopreload (a bad file keeps the old set), /shoprestock and /shoprecover, as their replies say. */
    @Test
    void adminCommands() throws Exception {
        coins(1000);
        Path shops = run.resolve("config/sp-shop/shops");
        // Changes cobblestone's stock from -1 to 2; with only one group in the pattern, "$12"
        // reads as group 1 followed by a literal 2.
        Files.writeString(shops.resolve("general.json"), read(GENERAL).replaceFirst("(\"id\": \"cobblestone\"[^}]*\"stock\": )-1", "$12"));
        // An empty name makes this shop file invalid, which fails the whole reload.
        Files.writeString(shops.resolve("broken.json"), "{\"schema\":1,\"id\":\"broken\",\"name\":\"\"}");
        lines("/shop", "click 11");
        assertTrue(lines("console shopreload").contains("Invalid shop files; check the log. Existing definitions retained"));
        // The failed reload kept the old definitions, so every offer still has unlimited stock and
        // the edit to 2 is not loaded.
        assertTrue(ShopDefinitions.get("general").offers.stream().allMatch(o -> o.stock < 0));
        Files.delete(shops.resolve("broken.json"));
        assertTrue(lines("console shopreload").contains("Shop definitions reloaded."));
        // The menu built before the reload is refused and no coins move.
        lines("click 22"); // the menu opened before the reload asks for review and sells nothing
        assertTrue(lines("screen").contains("Settings changed. Review the"));
        assertEquals(1000, coins());
        lines("/shop", "click 22", "click 22");
        // Two buys use the stock of 2, so the buy button turns inactive.
        assertTrue(lines("click 22").contains("Widget 22 is inactive"));
        // Stock use is keyed "shop/offer".
        assertEquals(2, SpShop.store(game.server()).data.stockUsed.get("general/cobblestone"));
        // An unknown shop id does not report a restock.
        assertFalse(lines("console shoprestock nosuch").contains("replenished"));
        assertTrue(lines("console shoprestock general").contains("Shop stock replenished."));
        assertTrue(SpShop.store(game.server()).data.stockUsed.isEmpty());
        // a pending trade left by a crash locks the player at the next start until staff review
        String uuid = game.player().getStringUUID();
        Path history = run.resolve("world/sp-shop-transactions/history");
        long archived = Files.list(history).count();
        Path pending = run.resolve("world/sp-shop-transactions/pending/" + uuid + ".json");
        // The server is stopped first so the journal file is found only at the next start.
        game.stop();
        Files.writeString(pending, "{\"shop\":\"general\",\"offer\":\"oak_log\",\"player\":\"" + uuid + "\",\"action\":\"buy\",\"quantity\":1}");
        game = Launcher.start(run);
        assertTrue(ShopTrades.lockedShop(game.server(), "general"));
        lines("/shop", "click 12");
        assertTrue(lines("screen").contains("Shop access unavailable."));
        // Players cannot run the recovery command; only the console can.
        assertTrue(lines("/shoprecover Player").contains("Unknown or incomplete command"));
        assertTrue(lines("console shoprecover Player").contains("Pending trade archived after staff review"));
        assertFalse(Files.exists(pending));
        // Recovery moves the pending entry into history, adding exactly one file.
        assertEquals(archived + 1, Files.list(history).count());
        lines("/shop", "click 12", "click 22");
        assertTrue(lines("screen").contains("Bought 1 x Oak Log for 8 Bronze."));
    }
}
