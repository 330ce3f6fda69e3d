// Stand-in for Minecraft's PlayerList: online players, operators, respawn, and player data in world/playerdata/<uuid>.json.
package net.minecraft.server.players;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;

public class PlayerList {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getPlainTextName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public boolean isOp(UUID id) { return ops.contains(id); }
    public void op(UUID id) { ops.add(id); }

    /** Offline-mode UUID, derived from the name. */
    public static UUID uuidOf(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    private Path file(UUID id) { return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(id + ".json"); }

    /** A player object for the name, with its saved data when there is any (not added to the list). */
    public ServerPlayer load(String name) {
        ServerPlayer p = new ServerPlayer(server.overworld(), uuidOf(name), name);
        // New players appear at the fixed 0.5, 64, 0.5 here, unlike Minecraft, which places them
        // at the world spawn point.
        p.setPos(0.5, 64, 0.5);
        Path f = file(p.getUUID());
        if (!Files.exists(f)) return p;
        try {
            JsonObject o = GSON.fromJson(Files.readString(f), JsonObject.class);
            p.gameMode.changeGameModeForPlayer(GameType.byName(o.get("gameMode").getAsString()));
            // Operator status is read from each player's own file here, whereas Minecraft keeps
            // operators in a separate server-wide ops list.
            if (o.get("op").getAsBoolean()) ops.add(p.getUUID());
            p.getAbilities().mayfly = o.get("mayfly").getAsBoolean();
            p.getAbilities().flying = o.get("flying").getAsBoolean();
            p.setPos(o.get("x").getAsDouble(), o.get("y").getAsDouble(), o.get("z").getAsDouble());
            o.getAsJsonArray("tags").forEach(t -> p.entityTags().add(t.getAsString()));
            List<ItemStack> items = ItemStack.OPTIONAL_CODEC.listOf()
                .parse(server.registryAccess().createSerializationContext(JsonOps.INSTANCE), o.get("inventory")).getOrThrow();
            for (int i = 0; i < items.size(); i++) p.getInventory().setItem(i, items.get(i));
            p.getInventory().setSelectedSlot(o.get("selected").getAsInt());
        } catch (IOException e) { throw new UncheckedIOException(e); }
        return p;
    }

    public void save(ServerPlayer p) {
        JsonObject o = new JsonObject();
        o.addProperty("name", p.getPlainTextName());
        o.addProperty("gameMode", p.gameMode.getGameModeForPlayer().getName());
        o.addProperty("op", isOp(p.getUUID()));
        o.addProperty("mayfly", p.getAbilities().mayfly);
        o.addProperty("flying", p.getAbilities().flying);
        o.addProperty("x", p.getX()); o.addProperty("y", p.getY()); o.addProperty("z", p.getZ());
        JsonArray tags = new JsonArray();
        p.entityTags().forEach(tags::add);
        o.add("tags", tags);
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) items.add(p.getInventory().getItem(i));
        o.add("inventory", (JsonElement) ItemStack.OPTIONAL_CODEC.listOf()
            .encodeStart(server.registryAccess().createSerializationContext(JsonOps.INSTANCE), items).getOrThrow());
        o.addProperty("selected", p.getInventory().getSelectedSlot());
        try {
            Path f = file(p.getUUID());
            Files.createDirectories(f.getParent());
            Files.writeString(f, GSON.toJson(o));
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public void add(ServerPlayer p) { players.add(p); p.level().addFreshEntity(p); }

    public void remove(ServerPlayer p) { players.remove(p); p.level().removeEntity(p); }

    /** Replaces the player by a fresh one (same UUID and name) at the spawn point, or in place when alive. */
    public ServerPlayer respawn(ServerPlayer old, boolean alive) {
        ServerPlayer p = new ServerPlayer(old.level(), old.getUUID(), old.getPlainTextName());
        // A respawn always lands at the same fixed point here; beds and the world spawn are not
        // used, unlike Minecraft.
        p.setPos(0.5, 64, 0.5);
        p.restoreFrom(old, alive);
        p.connection = old.connection;
        if (p.connection != null) p.connection.player = p;
        players.set(players.indexOf(old), p);
        old.level().removeEntity(old);
        p.level().addFreshEntity(p);
        return p;
    }
}
