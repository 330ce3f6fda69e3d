/*
 * Keeps a per-player journal of gambles under the world's sp-gambling folder. begin() saves a
 * pending file holding the offer, the price, the wallet balance and the inventory before and
 * after. finish() moves that file into history, tagged with a status. While a pending file exists
 * the player is locked and begin() refuses, so a gamble cut off before finish() blocks further
 * gambles until review() closes it.
 */
package dev.ralvifen.spshop.gambling;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import dev.ralvifen.spcoins.CoinsApi;
import dev.ralvifen.spshop.auction.AuctionStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

public final class GambleJournal {
    public static Path root(ServerPlayer p) {
        return p.level().getServer().getWorldPath(LevelResource.ROOT).resolve("sp-gambling");
    }
    public static Path pending(ServerPlayer p) {
        return root(p).resolve("pending/" + p.getUUID() + ".json");
    }
    public static boolean locked(ServerPlayer p) {
        return Files.exists(pending(p));
    }
    /**
     * Inventories are encoded with the player's registry context. An encoding failure throws
     * before anything is written.
     */
    public static void begin(ServerPlayer p, String offer, long price, List<ItemStack> before,
                             List<ItemStack> after) throws Exception {
        if (locked(p)) throw new IllegalStateException("Interrupted gamble requires staff review");
        JsonObject data = new JsonObject();
        data.addProperty("player", p.getStringUUID());
        data.addProperty("operation", UUID.randomUUID().toString());
        data.addProperty("time", System.currentTimeMillis());
        data.addProperty("offer", offer);
        data.addProperty("priceBronze", price);
        data.addProperty("walletBefore", CoinsApi.balance(p.level().getServer(), p.getUUID()));
        RegistryOps<JsonElement> ops = p.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        data.add("inventoryBefore", ItemStack.OPTIONAL_CODEC.listOf().encodeStart(ops, before).getOrThrow());
        data.add("inventoryAfter", ItemStack.OPTIONAL_CODEC.listOf().encodeStart(ops, after).getOrThrow());
        AuctionStore.write(pending(p), AuctionStore.JSON.toJson(data));
    }
    public static void finish(ServerPlayer p, String status) throws Exception {
        Path dir = root(p).resolve("history");
        Files.createDirectories(dir);
        // The random suffix stops repeated statuses for one player from overwriting earlier
        // history files. Files.move throws if no pending file exists.
        Files.move(pending(p), dir.resolve(p.getUUID() + "-" + status + "-" + UUID.randomUUID() + ".json"));
    }
    public static void review(ServerPlayer p) throws Exception {
        if (locked(p)) finish(p, "staff-reviewed");
    }
    private GambleJournal() {}
}
