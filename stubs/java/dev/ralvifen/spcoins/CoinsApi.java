// Stand-in for sp_coins' CoinsApi (balances in world/sp_coins.json, re-read on every use).
package dev.ralvifen.spcoins;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import dev.ralvifen.spcoins.client.CoinClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.ToDoubleFunction;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public final class CoinsApi {
    public static final long CAP = 1_000_000_000_000L;
    /** Stand-in: base mob coin reward chance in percent. */
    public static final double BASE_MOB_CHANCE = 5.0;
    private static final List<ToDoubleFunction<ServerPlayer>> BONUSES = new ArrayList<>();

    /** Persist or restore step; may throw. */
    public interface Action { void run() throws Exception; }

    static { ServerTickEvents.END_SERVER_TICK.register(CoinClient::sync); }

    public static void registerMobChanceBonus(ToDoubleFunction<ServerPlayer> bonus) { BONUSES.add(bonus); }

    /** Stand-in mob reward roll: the chance in percent, base plus every registered bonus. */
    public static double mobChance(ServerPlayer player) {
        double chance = BASE_MOB_CHANCE;
        for (var b : BONUSES) chance += b.applyAsDouble(player);
        return chance;
    }

    public static synchronized long balance(MinecraftServer server, UUID player) {
        return read(server).getOrDefault(player, 0L);
    }

    /** Stand-in: sets a balance (as editing the file would). */
    public static synchronized void set(MinecraftServer server, UUID player, long value) throws Exception {
        Map<UUID, Long> all = read(server); all.put(player, value); write(server, all);
    }

    public static boolean change(MinecraftServer server, UUID player, long delta, boolean earned, Action persist, Action restore) throws Exception {
        return changeMany(server, Map.of(player, delta), persist, restore);
    }

    public static synchronized boolean changeMany(MinecraftServer server, Map<UUID, Long> deltas, Action persist, Action restore) throws Exception {
        Map<UUID, Long> before = read(server), after = new HashMap<>(before);
        for (var e : deltas.entrySet()) {
            long b = after.getOrDefault(e.getKey(), 0L), d = e.getValue();
            if (d > CAP - b || b + d < 0) return false;
            after.put(e.getKey(), b + d);
        }
        write(server, after);
        try {
            persist.run();
        } catch (Exception failure) {
            try { write(server, before); } catch (Exception e) { failure.addSuppressed(e); }
            try { restore.run(); } catch (Exception e) { failure.addSuppressed(e); }
            throw failure;
        } finally {
            CoinClient.sync(server);
        }
        return true;
    }

    private static Path file(MinecraftServer server) { return server.getWorldPath(LevelResource.ROOT).resolve("sp_coins.json"); }

    private static Map<UUID, Long> read(MinecraftServer server) {
        Map<UUID, Long> map = new HashMap<>();
        try {
            Path f = file(server);
            if (!Files.exists(f)) return map;
            JsonObject o = new Gson().fromJson(Files.readString(f), JsonObject.class);
            if (o != null) for (var e : o.entrySet()) map.put(UUID.fromString(e.getKey()), e.getValue().getAsLong());
        } catch (Exception e) { throw new IllegalStateException("Cannot read sp_coins.json", e); }
        return map;
    }

    private static void write(MinecraftServer server, Map<UUID, Long> map) throws Exception {
        JsonObject o = new JsonObject();
        map.forEach((k, v) -> o.addProperty(k.toString(), v));
        Path f = file(server), t = f.resolveSibling("sp_coins.json.tmp");
        Files.createDirectories(f.getParent());
        Files.writeString(t, new Gson().toJson(o));
        Files.move(t, f, StandardCopyOption.REPLACE_EXISTING);
    }

    private CoinsApi() {}
}
