/*
 * Loads gambling settings per server into a numbered runtime, decides which players may gamble,
 * and runs a purchase that rolls either a random equipment piece or a pet fragment, charges Bronze
 * and writes the result into the inventory. GamblingNetwork.view records a priced quote in the
 * player's Session. buy accepts only a quote whose config revision, market revision, level, market
 * index, expiry and price all still match. Runtimes are kept per server instance, and each
 * successful load takes the next value of a shared counter, so quotes made before a reload are
 * refused afterwards.
 */
package dev.ralvifen.spshop.gambling;

import dev.ralvifen.mmorpg.MmorpgMod;
import dev.ralvifen.mmorpg.crafting.CraftInventory;
import dev.ralvifen.mmorpg.crafting.CraftRecipes;
import dev.ralvifen.mmorpg.crafting.CraftRecovery;
import dev.ralvifen.mmorpg.enchanting.Enchants;
import dev.ralvifen.mmorpg.equipment.AffixRules;
import dev.ralvifen.mmorpg.equipment.Affixes;
import dev.ralvifen.mmorpg.equipment.Equipment;
import dev.ralvifen.mmorpg.mixin.RepairPlayerSaveAccess;
import dev.ralvifen.spcoins.CoinsApi;
import dev.ralvifen.spcore.api.adventure.AdventureApi;
import dev.ralvifen.spcore.api.economy.MarketPriceApi;
import dev.ralvifen.spcore.api.quests.GameplayApi;
import dev.ralvifen.spcore.api.quests.PetRewardApi;
import dev.ralvifen.spcore.permissions.RolePermissions;
import dev.ralvifen.spshop.ShopItems;
import dev.ralvifen.spshop.SpShop;
import dev.ralvifen.spshop.auction.AuctionHouse;
import dev.ralvifen.spshop.auction.AuctionStore;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class Gambling {
    /**
     * Keyed by server instance identity, matching the reference comparison buy makes against
     * session.server.
     */
    private static final Map<MinecraftServer, Runtime> DATA = new IdentityHashMap<>();
    /**
     * Shared across servers and never reset, so every load gets a number higher than any earlier
     * load.
     */
    private static long revision;
    /**
     * One shared generator for rarity, item level, affix seed and fragment rolls.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Pairs a validated config with the revision of the load that produced it; sessions store that
     * revision to detect reloads.
     */
    public record Runtime(GambleRules.Config config, long revision) {
    }

    public static Path settings() {
        return FabricLoader.getInstance().getConfigDir().resolve("sp-gambling/settings.json");
    }

    /**
     * Stores the new runtime only after every check passes, so any exception leaves the previously
     * loaded runtime in place.
     */
    public static void load(MinecraftServer server) throws Exception {
        if (!ShopItems.rpg()) throw new IllegalArgumentException("Gamble equipment requires SP RPG 0.12.0 or later.");
        Path file = settings();
        // The bundled defaults are copied only when no settings file exists; an existing file is
        // never overwritten.
        if (!Files.exists(file)) {
            Files.createDirectories(file.getParent());
            try (InputStream stream = Gambling.class.getResourceAsStream("/gambling-default.json")) {
                if (stream == null) throw new IllegalStateException("Missing gambling defaults");
                Files.copy(stream, file);
            }
        }
        // A null result from parsing (for example an empty file) is caught on the next line rather
        // than reaching validate.
        GambleRules.Config config = AuctionStore.JSON.fromJson(Files.readString(file), GambleRules.Config.class);
        if (config == null) throw new IllegalArgumentException("Empty gambling settings");
        config.validate();
        // Each offer's item must have an equipment profile and be enchant-eligible, since buy
        // creates it through Affixes.create.
        for (GambleRules.Offer o : config.offers) {
            Item item = CraftRecipes.item(o.item());
            if (Equipment.profile(new ItemStack(item)) == null || !Enchants.eligible(new ItemStack(item)))
                throw new IllegalArgumentException("Gambling offer must be supported equipment: " + o.item());
        }
        // Drop pools that reference pets unknown to the pet system
        config.fragmentPools.removeIf(pool -> pool.fragments().stream().anyMatch(f -> !PetRewardApi.valid(f.pet())));
        // Pre-increment, so the first load ever gets revision 1.
        DATA.put(server, new Runtime(config, ++revision));
    }

    /**
     * Throws a NullPointerException carrying this message when no settings are loaded for the
     * server, for example after a failed load or after clear.
     */
    public static Runtime runtime(MinecraftServer server) {
        return Objects.requireNonNull(DATA.get(server), "Gambling unavailable; review configuration");
    }

    /**
     * Also drops every open gambling session belonging to the server.
     */
    public static void clear(MinecraftServer server) {
        DATA.remove(server);
        GamblingNetwork.clear(server);
    }

    public static boolean available(MinecraftServer server) {
        Runtime runtime = DATA.get(server);
        return runtime != null && runtime.config.enabled;
    }

    /**
     * containerMenu == inventoryMenu requires that no other container is open;
     * GamblingNetwork.open closes containers before calling this.
     */
    public static boolean allowed(ServerPlayer player) {
        Runtime runtime = DATA.get(player.level().getServer());
        return runtime != null && runtime.config.enabled && player.isAlive() && !player.isCreative()
                && !player.isSpectator() && player.containerMenu == player.inventoryMenu
                && !AdventureApi.restricted(player)
                && RolePermissions.has(player, "sp.gambling.use");
    }

    /**
     * Returns the message shown to the player; refusals are thrown as IllegalArgumentException
     * with player-facing text that GamblingNetwork.handle displays.
     */
    public static String buy(ServerPlayer player, GamblingNetwork.Session session, String id) throws Exception {
        if (!allowed(player))
            throw new IllegalArgumentException("Requires permission and Survival/Adventure outside restricted areas.");
        if (GambleJournal.locked(player) || CraftRecovery.pending(player))
            throw new IllegalArgumentException("Interrupted transaction requires administrator review.");
        MinecraftServer server = player.level().getServer();
        Runtime runtime = runtime(server);
        int level = MmorpgMod.state(player).level();
        double index = MarketPriceApi.multiplier(server);
        // Fragment pools are searched before plain offers, so an id used by both resolves to the
        // pool, which is priced through its embedded offer.
        GambleRules.FragmentPool pool = runtime.config.fragmentPools.stream().filter(o -> o.id().equals(id)).findFirst().orElse(null);
        GambleRules.Offer offer = pool == null ? runtime.config.offers.stream().filter(o -> o.id().equals(id)).findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown gambling offer"))
                : pool.offer();
        long price = GambleRules.price(runtime.config, offer, level, index);
        // Compares the recomputed price with the quoted one; an id missing from the quote gives
        // null and fails. Example: quoted at level 20, the player reaches 21 before confirming,
        // session.level no longer matches, and nothing is charged.
        if (session == null || session.server != server || session.configRevision != runtime.revision
                || session.level != level || session.marketRevision != MarketPriceApi.revision(server) || session.index != index
                || System.currentTimeMillis() > session.expires || !Objects.equals(session.prices.get(id), price))
            throw new IllegalArgumentException("The quote changed or expired. Review the refreshed price before confirming.");
        if (level < offer.minimumLevel()) throw new IllegalArgumentException("This material requires a higher RPG level.");
        if (CoinsApi.balance(server, player.getUUID()) < price) throw new IllegalArgumentException("Not enough Bronze.");
        // The snapshot is the restore point and the base for both the room check and the final
        // inventory.
        List<ItemStack> before = CraftInventory.snapshot(player);
        // Equipment offers have one possible stack; pools have one single fragment for each listed
        // pet.
        List<ItemStack> possibilities = pool == null ? List.of(new ItemStack(CraftRecipes.item(offer.item())))
                : pool.fragments().stream().map(f -> PetRewardApi.fragment(f.pet(), 1)).toList();
        // Every possible outcome must fit before anything is charged
        for (ItemStack possible : possibilities) {
            // Works on copies so the trial insert never alters the snapshot stacks.
            ArrayList<ItemStack> trial = before.stream().map(ItemStack::copy).collect(Collectors.toCollection(ArrayList::new));
            if (!CraftInventory.insert(trial, List.of(possible)))
                throw new IllegalArgumentException("Make room for any possible result. Nothing charged.");
        }
        ItemStack result;
        String quality;
        int itemLevel = 0;
        if (pool != null) {
            // nextInt requires a positive bound, so a total weight of zero throws before anything
            // is charged. Example: weights 3 and 1 give total 4 and a roll in 0..3.
            int total = pool.fragments().stream().mapToInt(GambleRules.Fragment::weight).sum();
            String pet = GambleRules.fragment(pool, RANDOM.nextInt(total));
            result = PetRewardApi.fragment(pet, 1);
            quality = "PET_FRAGMENT";
        } else {
            int total = runtime.config.rarityWeights.values().stream().mapToInt(Integer::intValue).sum();
            // The rolled name is later passed to AffixRules.Rarity.valueOf, so config rarity keys
            // must match enum constant names.
            quality = GambleRules.rarity(runtime.config, RANDOM.nextInt(total));
            int lo = GambleRules.minimumLevel(runtime.config, offer, level);
            int hi = GambleRules.maximumLevel(runtime.config, level);
            // Uniform over lo..hi inclusive. Example: lo 10 and hi 14 give nextInt(5), so levels
            // 10 through 14.
            itemLevel = lo + RANDOM.nextInt(hi - lo + 1);
            result = Affixes.create(CraftRecipes.item(offer.item()), AffixRules.Rarity.valueOf(quality), RANDOM.nextLong(), itemLevel);
        }
        ArrayList<ItemStack> after = before.stream().map(ItemStack::copy).collect(Collectors.toCollection(ArrayList::new));
        // Repeats the room check with the actual rolled stack, whose affixes may differ from the
        // base stack tested above.
        if (!CraftInventory.insert(after, List.of(result))) throw new IllegalArgumentException("Inventory changed. Nothing charged.");
        // The journal entry is opened before payment and records both inventories.
        GambleJournal.begin(player, id, price, before, after);
        try {
            // Charges -price and passes one callback that applies the new inventory and one that
            // restores the snapshot.
            boolean paid = CoinsApi.change(server, player.getUUID(), -price, false,
                    () -> CraftInventory.apply(player, after), () -> CraftInventory.apply(player, before));
            if (!paid) {
                GambleJournal.finish(player, "refused");
                return "Payment refused. Nothing delivered.";
            }
            ((RepairPlayerSaveAccess) server.getPlayerList()).sp$saveRepairPlayer(player);
            GambleJournal.finish(player, "completed");
            // Stored on the session so the next view sent to the client shows the result.
            session.result = AuctionHouse.preview(server, result);
            GameplayApi.emit(player, "sp_game:gamble");
            SpShop.LOG.info("Gamble completed player={} offer={} price={} quality={} itemLevel={}", player.getUUID(), id, price, quality, itemLevel);
            return pool == null ? "Received " + quality + " " + result.getHoverName().getString() + " (item level " + itemLevel + ")."
                    : "Received 1 x " + result.getHoverName().getString() + ". Collect fragments in /pets.";
        } catch (Exception e) {
            SpShop.LOG.error("Interrupted gamble requires manual review for {}", player.getUUID(), e);
            throw new IllegalArgumentException("Save interrupted. Gambling locked for staff review; do not retry for a refund.");
        }
    }

    private Gambling() {
    }
}
