/*
 * Checks how the mod stores data across restarts: migrating a single old world file into the
 * shared settings file, saving grant timers, and refusing to run on broken settings. The migration
 * test removes the shipped settings and shop files so only the old world file remains, restarts,
 * and checks the backups, migrated values and a second restart that must not migrate again. The
 * autosave test compares the grant time on disk with the live value after autosave and after a
 * disconnect. The last test proves a bad settings file leaves the shop off and both files
 * untouched.
 */
package dev.ralvifen.spshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class PersistenceTest extends AdminGameTest {
    /**
     * An old world file that holds the whole shop config next to player grants; migration must
     * split it.
     */
    static final String OLD = """
        {"format": 1, "revision": 3, "config": {
          "sections": [{"id": "items", "name": "Items", "icon": "minecraft:chest"}, {"id": "abilities", "name": "Abilities", "icon": "minecraft:enchanted_book"}],
          "offers": [
            {"id": "cobblestone", "item": "minecraft:cobblestone", "category": "Resources", "buy": 4, "sell": 1, "requirements": [{"item": "sp_coins:spcoin", "count": 5}]},
            {"id": "oak_log", "item": "minecraft:oak_log", "category": "Resources", "buy": 8, "sell": 2},
            {"id": "iron_ingot", "item": "minecraft:iron_ingot", "category": "Resources", "buy": 30, "sell": 8},
            {"id": "diamond", "item": "minecraft:diamond", "category": "Resources", "buy": 150, "sell": 40},
            {"id": "bread", "item": "minecraft:bread", "category": "Food", "buy": 10, "sell": 2},
            {"id": "diamond_pickaxe", "item": "minecraft:diamond_pickaxe", "category": "Tools", "buy": 500, "sell": -1}],
          "abilities": [{"type": "vein_miner", "section": "abilities", "name": "Vein Miner", "icon": "minecraft:diamond_pickaxe", "price": 100, "duration": 3600}],
          "hudSize": 32},
         "players": {"a01e3843-e521-3998-958a-f459800e4d11": {"grants": {"vein_miner": {"permanent": true}}, "disabled": []}},
         "placedOres": [], "stockUsed": {}}""";
    /**
     * Each backup must hold exactly the old text after the first migrating start.
     */
    static final List<String> BACKUPS = List.of("sp-shop.pre-0.2.0.json", "sp-shop.pre-0.3.0.json", "sp-shop.pre-0.3.1.json", "sp-shop.pre-0.4.0.json", "sp-shop.json.pre-0.9.1.bak", "sp-shop.json.pre-shared-settings.bak");

    /** Job 20: an old world config is migrated once into the shared settings, with each backup written once. */
    @Test
    void oldConfigMigratesOnceWithBackups() throws Exception {
        // Files are changed only while the server is stopped.
        game.stop();
        Path world = run.resolve("world");
        Files.delete(run.resolve(EditorTest.SETTINGS));
        for (Path f : Files.list(run.resolve("config/sp-shop/shops")).toList()) Files.delete(f);
        // The shops folder itself is removed, not only its files, so migration must recreate it.
        Files.delete(run.resolve("config/sp-shop/shops"));
        Files.writeString(world.resolve("sp-shop.json"), OLD);
        restart();
        for (String b : BACKUPS) assertEquals(OLD, Files.readString(world.resolve(b)), b);
        JsonObject settings = json(EditorTest.SETTINGS), config = settings.getAsJsonObject("config");
        // These are the values the migration is expected to produce from the old file, including a
        // revision of 8 from the old 3.
        assertEquals(8, settings.get("revision").getAsLong());
        assertEquals(9, offer(config, "cobblestone").get("buy").getAsLong());
        assertEquals("Equipment", offer(config, "diamond_pickaxe").get("category").getAsString());
        assertEquals(12, config.get("hudSize").getAsInt()); assertEquals(4, config.get("featureVersion").getAsInt());
        assertEquals(9, config.getAsJsonArray("abilities").size());
        // The migrated offer reaches the recreated general shop file as well.
        assertEquals(9, offer(json(EditorTest.GENERAL), "cobblestone").get("buy").getAsLong());
        JsonObject stored = json("world/sp-shop.json");
        // The world file keeps player data but loses config and revision.
        assertFalse(stored.has("config") || stored.has("revision"));
        assertTrue(stored.getAsJsonObject("players").getAsJsonObject("a01e3843-e521-3998-958a-f459800e4d11").getAsJsonObject("grants").has("vein_miner"));
        // Overwriting a backup shows whether a second start writes backups again.
        Files.writeString(world.resolve(BACKUPS.getFirst()), "kept");
        restart();
        assertEquals("kept", Files.readString(world.resolve(BACKUPS.getFirst())));
        // Neither the backup nor the revision changes, so migration ran only once.
        assertEquals(8, json(EditorTest.SETTINGS).get("revision").getAsLong());
    }

    /** Job 20: grants counting down are written by the 600-tick autosave and on disconnect. */
    @Test
    void autosaveAndDisconnectSave() throws Exception {
        ServerPlayer p = game.player();
        ShopStore.Grant grant = new ShopStore.Grant(); grant.remainingTicks = 72_000;
        SpShop.store(game.server()).account(p.getUUID()).grants.put("flight", grant);
        // The autosave runs every 600 ticks, so this tick run triggers one.
        lines("tick 600");
        long saved = remaining(p);
        // The grant lost at most 600 ticks before the save, so the saved value lies between 71,400
        // and 72,000.
        assertTrue(saved < 72_000 && saved >= 71_400, "autosaved " + saved);
        // Logging in another player disconnects this one, and that save must match the in-memory
        // value exactly.
        lines("tick 7", "login Other");
        assertEquals(grant.remainingTicks, remaining(p));
        assertTrue(grant.remainingTicks < saved);
    }

    /**
     * Reads the remaining ticks from the world file on disk, not from memory.
     */
    long remaining(ServerPlayer p) throws Exception {
        return json("world/sp-shop.json").getAsJsonObject("players").getAsJsonObject(p.getStringUUID()).getAsJsonObject("grants").getAsJsonObject("flight").get("remainingTicks").getAsLong();
    }

    /** A broken shared settings file disables the shop and leaves world data and settings untouched. */
    @Test
    void badSettingsDisableShopAndKeepFiles() throws Exception {
        game.stop();
        // Valid JSON that the mod still rejects as settings.
        Files.writeString(run.resolve(EditorTest.SETTINGS), "{\"format\": 2, \"config\": {}}");
        String world = read("world/sp-shop.json");
        restart();
        // No store is created, so the shop cannot run.
        assertTrue(SpShop.store(game.server()) == null);
        assertTrue(lines("/shop").contains("SP Shop unavailable: check the server log and world data."));
        // Ticking past an autosave interval and quitting would write files if the mod were
        // running.
        lines("tick 600", "quit");
        assertEquals(world, read("world/sp-shop.json"));
        assertEquals("{\"format\": 2, \"config\": {}}", read(EditorTest.SETTINGS));
    }
}
