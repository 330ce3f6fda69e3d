/*
 * Loads, checks and saves the auction house state as JSON. The constructor reads the settings
 * first, writing the defaults when the settings file is missing, then reads auction.json and sets
 * locked when a pending.json sits in the same folder; any failure in those steps becomes one
 * IllegalStateException that names the data file. Callers read the live state from data, can take
 * a detached deep copy of it, and save writes whatever data holds through write's
 * temp-file-then-move step. validate(Data) is public, so the same listing and claim rules apply to
 * a state loaded from disk and to any state built in memory.
 */
package dev.ralvifen.spshop.auction;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Auction data lives in world/sp-auction/auction.json, settings in config/sp-auction/settings.json.
 * A pending.json left in the folder by an unfinished transaction locks the house at load.
 */
public final class AuctionStore {
    /** Also used for gambling settings, journals and the auction and gambling payloads. */
    public static final Gson JSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * The folder holding auction.json, its .tmp sibling during a save, and any pending.json.
     */
    public final Path dir;
    private final Path file;
    public final Config config;
    /**
     * Not final, so the whole state can be swapped; save writes the object held at the moment it
     * is called.
     */
    public Data data;
    /**
     * Set once in the constructor from whether pending.json exists; the file's contents are not
     * read here.
     */
    public boolean locked;

    /**
     * Defaults written on first start; validate(Config) bounds durations to 1 to 720 hours with no
     * repeats, fee and increment to 0 to 10,000 basis points, antiSnipeSeconds to 0 to 3600, and
     * both listing limits to at least 1.
     */
    public static class Config {
        public List<String> excludedItems = new ArrayList<>(List.of("minecraft:barrier", "minecraft:bedrock", "minecraft:command_block", "sp_coins:spcoin"));
        public List<Integer> durationsHours = new ArrayList<>(List.of(12, 24, 48, 72));
        public int maxActiveListings = 1000;
        public int maxListingsPerPlayer = 20;
        public int feeBasisPoints = 500;
        public int minimumIncrementBasisPoints = 500;
        public int antiSnipeSeconds = 60;
    }
    /**
     * validate requires format 1, a non-negative revision, and every map key equal to the id of
     * its entry.
     */
    public static class Data { public int format = 1; public long revision; public Map<String, Listing> listings = new LinkedHashMap<>(); public Map<String, Claim> claims = new LinkedHashMap<>(); }
    /**
     * status is ACTIVE, SOLD, EXPIRED or CANCELLED; mode is "sale" or "bid". Times are epoch
     * milliseconds, money in Bronze, item the full ItemStack JSON.
     */
    public static class Listing {
        /**
         * bidder may stay empty until bid is above 0, after which it must parse as a UUID; winner
         * only has to be non-null.
         */
        public String id = "", owner = "", seller = "", item = "", name = "", mode = "sale", status = "ACTIVE", bidder = "", winner = "", rarity = "PLAIN", category = "Materials";
        /**
         * Each listing carries its own fee, increment and anti-snipe values, each bounded by
         * validate; antiSnipeSeconds has no upper limit here, unlike the settings.
         */
        public int count, level, enhancement, feeBasisPoints, incrementBasisPoints, antiSnipeSeconds;
        /**
         * opening and buyout must pass AuctionRules.prices for the listing's mode, and ends may
         * not be before created.
         */
        public long opening, buyout, bid, created, ends;
        public Set<String> bidders = new LinkedHashSet<>();
    }
    /** Either money above 0 or an item, never both. */
    public static class Claim { public String id = "", owner = "", item = "", name = "", reason = ""; public long money; }

    public AuctionStore(Path dir, Path settingsFile) {
        this.dir = dir; this.file = dir.resolve("auction.json");
        try {
            // Defaults are written and then read back through the same path, so they pass the same
            // validation as an edited file.
            if (!Files.exists(settingsFile)) write(settingsFile, JSON.toJson(new Config()));
            config = JSON.fromJson(Files.readString(settingsFile), Config.class);
            validate(config);
            // A missing auction.json starts an empty house; an empty file parses to null in Gson
            // and fails validate.
            data = Files.exists(file) ? JSON.fromJson(Files.readString(file), Data.class) : new Data();
            validate(data);
            locked = Files.exists(dir.resolve("pending.json"));
        } catch (Exception exception) { throw new IllegalStateException("Cannot load the auction house. Original data preserved: " + file, exception); }
    }

    /** Deep copy through a JSON round trip; changes to it stay out of data until commit. */
    public Data copy() { return JSON.fromJson(JSON.toJson(data), Data.class); }

    /**
     * No validation happens here; the state is written exactly as it is.
     */
    public void save() throws IOException { write(file, JSON.toJson(data)); }

    /** Writes to a temp file next to the target and moves it into place, atomically when supported. */
    public static void write(Path file, String text) throws IOException {
        // The parent comes from the absolute path, so a bare file name still has a folder to
        // create; the temp file sits beside the target, so the move stays on one file system.
        Files.createDirectories(file.toAbsolutePath().getParent()); Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temp, text);
        // With an atomic move a reader sees either the old file or the new one; where that is not
        // supported, the fallback replaces the file without that guarantee.
        try { Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
        catch (AtomicMoveNotSupportedException e) { Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING); }
    }

    private static void validate(Config c) {
        // Copying the durations into a HashSet catches repeats: [24, 24] gives a set of size 1
        // against a list of size 2, and the settings are rejected.
        if (c == null || c.excludedItems == null || c.excludedItems.contains(null) || c.durationsHours == null || c.durationsHours.isEmpty()
                || c.durationsHours.stream().anyMatch(h -> h == null || h < 1 || h > 720) || new HashSet<>(c.durationsHours).size() != c.durationsHours.size()
                || c.maxActiveListings < 1 || c.maxListingsPerPlayer < 1 || c.feeBasisPoints < 0 || c.feeBasisPoints > 10_000
                || c.minimumIncrementBasisPoints < 0 || c.minimumIncrementBasisPoints > 10_000 || c.antiSnipeSeconds < 0 || c.antiSnipeSeconds > 3600)
            throw new IllegalArgumentException("Invalid auction settings");
    }

    private static boolean uuid(String value) {
        // A null value returns false before parsing; a malformed string throws
        // IllegalArgumentException, which is turned into false.
        try { return value != null && UUID.fromString(value) != null; } catch (IllegalArgumentException e) { return false; }
    }

    /** Checks every listing and claim; commit runs it on the next state before anything is written. */
    public static void validate(Data data) {
        if (data == null || data.format != 1 || data.revision < 0 || data.listings == null || data.claims == null) throw new IllegalArgumentException("Invalid auction data");
        for (var e : data.listings.entrySet()) {
            Listing l = e.getValue();
            // A listing stored under key "a" whose id is "b" fails, as does a bid above 0 with an
            // empty bidder.
            if (l == null || !e.getKey().equals(l.id) || !uuid(l.owner) || l.seller == null || l.item == null || l.item.isEmpty() || l.name == null
                    || !Set.of("ACTIVE", "SOLD", "EXPIRED", "CANCELLED").contains(l.status) || l.count < 1 || l.bid < 0 || l.bid > AuctionRules.MAX
                    || l.bidder == null || (l.bid > 0 && !uuid(l.bidder)) || l.bidders == null || l.bidders.contains(null) || l.winner == null
                    || l.rarity == null || l.category == null || l.ends < l.created || l.feeBasisPoints < 0 || l.feeBasisPoints > 10_000
                    || l.incrementBasisPoints < 0 || l.incrementBasisPoints > 10_000 || l.antiSnipeSeconds < 0)
                throw new IllegalArgumentException("Invalid auction listing " + e.getKey());
            // This also rejects any mode other than "sale" or "bid", with "Unknown listing type".
            AuctionRules.prices(l.mode, l.opening, l.buyout);
        }
        for (var e : data.claims.entrySet()) {
            Claim c = e.getValue();
            // The last test rejects both mixes: money 5 with an item, or money 0 with an empty
            // item, each count as invalid.
            if (c == null || !e.getKey().equals(c.id) || !uuid(c.owner) || c.item == null || c.name == null || c.reason == null
                    || c.money < 0 || c.money > AuctionRules.MAX || (c.money > 0) == !c.item.isEmpty())
                throw new IllegalArgumentException("Invalid auction claim " + e.getKey());
        }
    }
}
