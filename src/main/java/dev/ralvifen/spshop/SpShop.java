/*
 * Fabric entry point that registers the shop, skill, gambling and auction networks and ties
 * per-server state to the server lifecycle. At start it builds a ShopStore, loads definitions and
 * trade locks, and only then publishes the store, so store returns null after any load failure and
 * the tick and save hooks do nothing. The tick hook counts down grants and ticks skills for each
 * online player, sends a shop update and runs the auction once every 20 ticks, and saves every 600
 * ticks. Stopping saves, and stopped clears every registry.
 */
package dev.ralvifen.spshop;

import dev.ralvifen.spcoins.CoinsApi;
import dev.ralvifen.spcore.api.shop.ShopApi;
import dev.ralvifen.spcore.permissions.RolePermissions;
import dev.ralvifen.spshop.auction.AuctionHouse;
import dev.ralvifen.spshop.auction.AuctionNetwork;
import dev.ralvifen.spshop.gambling.GamblingNetwork;

import java.util.IdentityHashMap;
import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SpShop implements ModInitializer {
    public static final Logger LOG = LoggerFactory.getLogger("SP Shop");
    private static final Map<MinecraftServer, ShopStore> STORES = new IdentityHashMap<>();

    @Override
    public void onInitialize() {
        ShopNetwork.register(); ShopSkills.register(); GamblingNetwork.register(); AuctionNetwork.register();
        // An auction load failure is logged without stopping the shop.
        ServerLifecycleEvents.SERVER_STARTED.register(s -> { try { AuctionHouse.load(s); } catch (Exception e) { LOG.error("Auction disabled; original data preserved", e); } });
        ServerLifecycleEvents.SERVER_STOPPED.register(AuctionHouse::clear);
        ServerTickEvents.END_SERVER_TICK.register(s -> { if (s.getTickCount() % 20 == 0) try { AuctionHouse.tick(s); } catch (Exception e) { LOG.error("Auction tick failed", e); } });
        // The "gambling" id opens the gambling screen without the shop permission check.
        ShopApi.register((p, id) -> {
            if (id.equals("gambling")) return GamblingNetwork.open(p);
            // allowed returns false for a null shop, so an unknown id fails here.
            if (!ShopTrades.allowed(p, ShopDefinitions.get(id))) return false;
            ShopNetwork.open(p, id); return true;
        });
        // Uses the power of the player's active "luck" ability as the mob chance bonus, and 0 when
        // none is active.
        CoinsApi.registerMobChanceBonus(p -> { ShopConfig.Ability a = ShopSkills.active(p, "luck"); return a == null ? 0.0 : a.power; });
        ServerLifecycleEvents.SERVER_STARTED.register(s -> {
            // The store is put into STORES last, so an exception from any load step leaves the
            // server without a store.
            try { ShopStore store = new ShopStore(s); ShopDefinitions.load(store); ShopTrades.load(s); STORES.put(s, store); }
            catch (Exception e) { LOG.error("SP Shop disabled: cannot load world data", e); }
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(SpShop::save);
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> { STORES.remove(s); ShopNetwork.clear(); ShopSkills.clear(); ShopTrades.clear(s); });
        // Each disconnect saves the whole store before dropping the player's network and skill
        // state.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, s) -> { save(s); ShopNetwork.remove(handler.player); AuctionNetwork.remove(handler.player); GamblingNetwork.remove(handler.player); ShopSkills.remove(handler.player); });
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            ShopStore store = store(s);
            if (store == null) return;
            for (ServerPlayer p : s.getPlayerList().getPlayers()) {
                ShopStore.Account a = store.account(p.getUUID());
                for (ShopStore.Grant g : a.grants.values())
                    if (!g.permanent && g.onlineOnly && g.remainingTicks > 0) g.remainingTicks--;
                ShopSkills.tick(p);
                if (s.getTickCount() % 20 == 0) ShopNetwork.send(p, "", "", false);
            }
            if (s.getTickCount() % 600 == 0) save(s);
        });
    }

    public static ShopStore store(MinecraftServer s) { return STORES.get(s); }
    public static boolean admin(ServerPlayer p) { return RolePermissions.has(p, "sp.shop.admin"); }
    /**
     * tryParse returns null for a malformed id, and air is rejected even though it is registered.
     */
    public static boolean validItem(String id) { Identifier key = id == null ? null : Identifier.tryParse(id); return key != null && BuiltInRegistries.ITEM.containsKey(key) && BuiltInRegistries.ITEM.getValue(key) != Items.AIR; }
    public static boolean validBlock(String id) { Identifier key = id == null ? null : Identifier.tryParse(id); return key != null && BuiltInRegistries.BLOCK.containsKey(key) && !BuiltInRegistries.BLOCK.getValue(key).defaultBlockState().isAir(); }
    public static boolean validEntity(String id) { Identifier key = id == null ? null : Identifier.tryParse(id); return key != null && BuiltInRegistries.ENTITY_TYPE.containsKey(key); }
    /**
     * Save errors are logged, not thrown, so the stopping, disconnect and tick hooks carry on.
     */
    public static void save(MinecraftServer s) { ShopStore store = store(s); if (store != null) try { store.save(); } catch (Exception e) { LOG.error("Cannot save SP Shop", e); } }
}
