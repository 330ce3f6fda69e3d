package dev.ralvifen.spshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.ralvifen.spcoins.CoinsApi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.impl.Launcher;

import org.junit.jupiter.api.Test;

/** Typed-line helpers by widget label, shared by the admin, HUD and persistence tests. */
abstract class AdminGameTest extends GameTest {
    String index(String kind, String label) {
        String s = game.line("screen");
        Matcher m = Pattern.compile("\\[(\\d+)] " + kind + " \"" + Pattern.quote(label) + "\"").matcher(s);
        assertTrue(m.find(), label + " not on\n" + s);
        return m.group(1);
    }
    String press(String... labels) throws InterruptedException {
        String out = "";
        for (String label : labels) out = lines("click " + index("button", label));
        return out;
    }
    String fill(String label, String value) throws InterruptedException { return lines("type " + index("edit", label) + " " + value); }
    String read(String file) throws Exception { return Files.readString(run.resolve(file)); }
    JsonObject json(String file) throws Exception { return JsonParser.parseString(read(file)).getAsJsonObject(); }
    JsonObject offer(JsonObject root, String id) {
        for (var o : root.getAsJsonArray("offers")) if (o.getAsJsonObject().get("id").getAsString().equals(id)) return o.getAsJsonObject();
        return null;
    }
    void coins(long value) throws Exception { CoinsApi.set(game.server(), game.player().getUUID(), value); }
    void restart() throws Exception { game.stop(); game = Launcher.start(run); }
}

class EditorTest extends AdminGameTest {
    static final String GENERAL = "config/sp-shop/shops/general.json", SETTINGS = "config/sp-shop/settings.json";

    /** Job 13: the editor edits an offer, HUD placement and the gambling button; Save to world writes both files. */
    @Test
    void editorSavesToShopFileAndSharedSettings() throws Exception {
        long revision = json(SETTINGS).get("revision").getAsLong();
        lines("console op Player", "/shopedit");
        press("Sections", "Items", "Resources", "Resources", "Cobblestone ×1 | All");
        fill("Buy Bronze (-1 = off)", "6"); fill("Stock packs (-1 = unlimited)", "5");
        fill("Materials (item count, ...)", "minecraft:iron_ingot 2, minecraft:coal"); fill("Pet fragment (empty for ordinary items)", "wolf");
        press("Apply");
        assertTrue(lines("screen").contains("Applied to draft."));
        fill("Sell Bronze (-1 = off)", "abc");
        press("Apply");
        assertTrue(lines("screen").contains("Invalid value: For input string: \"abc\""));
        press("Back", "Back", "Back", "Back", "Back", "HUD placement");
        fill("X offset", "40"); press("Apply", "Back", "Gambling button", "Show Gambling: Off", "Back", "Save to world");
        assertTrue(lines("screen").contains("| Settings saved"));
        JsonObject cobble = offer(json(GENERAL), "cobblestone"), settings = json(SETTINGS), config = settings.getAsJsonObject("config");
        assertEquals(6, cobble.get("buy").getAsLong()); assertEquals(5, cobble.get("stock").getAsInt()); assertEquals(1, cobble.get("sell").getAsLong());
        assertEquals(6, offer(config, "cobblestone").get("buy").getAsLong()); assertEquals("wolf", cobble.get("pet").getAsString());
        assertEquals("[{\"item\":\"minecraft:iron_ingot\",\"count\":2},{\"item\":\"minecraft:coal\",\"count\":1}]", cobble.get("requirements").toString());
        assertEquals(40, config.get("hudX").getAsInt()); assertTrue(config.get("showGambling").getAsBoolean());
        assertEquals(revision + 1, settings.get("revision").getAsLong());
    }

    /** Invalid drafts are refused with their message, by the editor or by the server, and write nothing. */
    @Test
    void invalidSavesAreRefusedAndChangeNothing() throws Exception {
        String general = read(GENERAL), settings = read(SETTINGS);
        lines("console op Player", "/shopedit");
        press("HUD placement"); fill("Icon size (8–24)", "30"); press("Apply", "Back", "Save to world");
        assertTrue(lines("screen").contains("| Invalid global settings"));
        lines("close", "/shopedit");
        press("Sections", "Items", "Resources", "Resources", "Cobblestone ×1 | All");
        fill("Potion ID (empty for ordinary items)", "minecraft:swiftness");
        press("Apply", "Back", "Back", "Back", "Back", "Back", "Save to world");
        assertTrue(lines("screen").contains("| Rejected: Potion components require a potion item"));
        assertEquals(general, read(GENERAL)); assertEquals(settings, read(SETTINGS));
        lines("close", "/shopedit");
        press("Sections", "Name");
        fill("Name", "Abilities"); press("Apply");
        assertTrue(lines("screen").contains("Use a unique name (1–40 characters)"));
    }

    /** Job 14: /shopreload (a bad file keeps the old set), /shoprestock and /shoprecover, as their replies say. */
    @Test
    void adminCommands() throws Exception {
        coins(1000);
        Path shops = run.resolve("config/sp-shop/shops");
        Files.writeString(shops.resolve("general.json"), read(GENERAL).replaceFirst("(\"id\": \"cobblestone\"[^}]*\"stock\": )-1", "$12"));
        Files.writeString(shops.resolve("broken.json"), "{\"schema\":1,\"id\":\"broken\",\"name\":\"\"}");
        lines("/shop", "click 11");
        assertTrue(lines("console shopreload").contains("Invalid shop files; check the log. Existing definitions retained"));
        assertTrue(ShopDefinitions.get("general").offers.stream().allMatch(o -> o.stock < 0));
        Files.delete(shops.resolve("broken.json"));
        assertTrue(lines("console shopreload").contains("Shop definitions reloaded."));
        lines("click 22"); // the menu opened before the reload asks for review and sells nothing
        assertTrue(lines("screen").contains("Settings changed. Review the"));
        assertEquals(1000, CoinsApi.balance(game.server(), game.player().getUUID()));
        lines("/shop", "click 22", "click 22");
        assertTrue(lines("click 22").contains("Widget 22 is inactive"));
        assertEquals(2, SpShop.store(game.server()).data.stockUsed.get("general/cobblestone"));
        assertFalse(lines("console shoprestock nosuch").contains("replenished"));
        assertTrue(lines("console shoprestock general").contains("Shop stock replenished."));
        assertTrue(SpShop.store(game.server()).data.stockUsed.isEmpty());
        // a pending trade left by a crash locks the player at the next start until staff review
        String uuid = game.player().getStringUUID();
        Path history = run.resolve("world/sp-shop-transactions/history");
        long archived = Files.list(history).count();
        Path pending = run.resolve("world/sp-shop-transactions/pending/" + uuid + ".json");
        game.stop();
        Files.writeString(pending, "{\"shop\":\"general\",\"offer\":\"oak_log\",\"player\":\"" + uuid + "\",\"action\":\"buy\",\"quantity\":1}");
        game = Launcher.start(run);
        assertTrue(ShopTrades.lockedShop(game.server(), "general"));
        lines("/shop", "click 12");
        assertTrue(lines("screen").contains("Shop access unavailable."));
        assertTrue(lines("/shoprecover Player").contains("Unknown or incomplete command"));
        assertTrue(lines("console shoprecover Player").contains("Pending trade archived after staff review"));
        assertFalse(Files.exists(pending));
        assertEquals(archived + 1, Files.list(history).count());
        lines("/shop", "click 12", "click 22");
        assertTrue(lines("screen").contains("Bought 1 x Oak Log for 8 Bronze."));
    }
}
