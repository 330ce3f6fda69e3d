/*
 * Holds the gambling configuration and the pure calculations built on it. These give an offer's
 * price at a level, the allowed level range around the player's level, and weighted picks of a
 * rarity or a pet fragment from an integer roll. Config.validate() bounds every setting, so weight
 * sums stay within int range and each roll walk can finish. A fragment pool can be turned into an
 * Offer in the Pets category; its id shares the id space that validate() checks.
 */
package dev.ralvifen.spshop.gambling;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GambleRules {
    public record Offer(String id, String item, String name, String category,
                        int minimumLevel, long baseBronze) {}
    public record Fragment(String pet, int weight) {}
    public record FragmentPool(String id, String name, int minimumLevel, long baseBronze,
                               List<Fragment> fragments) {
        public Offer offer() {
            return new Offer(this.id, "sp_pets:pet_fragment", this.name, "Pets",
                    this.minimumLevel, this.baseBronze);
        }
    }
    /**
     * Maps a roll in [0, total weight) onto the pool's fragments by subtracting weights in list
     * order until the roll goes negative. With weights 3 and 1, rolls 0 to 2 give the first pet
     * and roll 3 gives the second. A roll outside that range is rejected.
     */
    public static String fragment(FragmentPool pool, int roll) {
        int total = pool.fragments().stream().mapToInt(Fragment::weight).sum();
        if (roll < 0 || roll >= total) throw new IllegalArgumentException("Invalid fragment roll");
        for (Fragment f : pool.fragments()) {
            roll -= f.weight();
            if (roll < 0) return f.pet();
        }
        throw new IllegalStateException();
    }

    public static class Config {
        public int schema = 1;
        public int quoteSeconds = 30;
        public boolean enabled = true;
        public boolean placeAtSpawn = true;
        public double linear = .06;
        public double quadratic = .002;
        public long minimumPrice = 1;
        public long maximumPrice = 1_000_000;
        public int levelBelow = 5, levelAbove = 4;
        /**
         * The default weights sum to 100,000. NORMAL has no entry, so it is never picked unless
         * configured.
         */
        public Map<String, Integer> rarityWeights = new LinkedHashMap<>(Map.of(
                "COMMON", 65000, "UNCOMMON", 24900, "RARE", 9000, "EPIC", 1000,
                "LEGENDARY", 100));
        public List<Offer> offers = new ArrayList<>();
        public List<FragmentPool> fragmentPools = new ArrayList<>();

        /**
         * Rejects the whole config on the first bad value rather than correcting it. Offer ids and
         * fragment pool ids share one set, so a pool may not reuse an offer id. Offers must be in
         * the Weapons, Armor or Shields category; pool-derived offers carry Pets and are built
         * outside this check.
         */
        public void validate() {
            if (schema != 1 || quoteSeconds < 5 || quoteSeconds > 120 || !Double.isFinite(linear)
                    || !Double.isFinite(quadratic) || linear < 0 || linear > 10 || quadratic < 0
                    || quadratic > 10 || minimumPrice < 1 || maximumPrice < minimumPrice
                    || maximumPrice > 1_000_000_000 || levelBelow < 0 || levelBelow > 10
                    || levelAbove < 0 || levelAbove > 10 || offers == null || offers.isEmpty()
                    || offers.size() > 64 || rarityWeights == null || rarityWeights.isEmpty()) {
                throw new IllegalArgumentException("Invalid gambling settings");
            }
            long rarityTotal = 0;
            for (Map.Entry<String, Integer> e : rarityWeights.entrySet()) {
                if (!List.of("NORMAL", "COMMON", "UNCOMMON", "RARE", "EPIC", "LEGENDARY")
                        .contains(e.getKey()) || e.getValue() == null || e.getValue() < 0
                        || e.getValue() > 1_000_000) throw new IllegalArgumentException(
                                "Invalid gambling rarity weights");
                rarityTotal += e.getValue();
            }
            // The total must be at least 1 so rarity() has a valid roll range. It must be at most
            // 1,000,000 so the int sum there cannot overflow.
            if (rarityTotal < 1 || rarityTotal > 1_000_000) {
                throw new IllegalArgumentException("Invalid rarity total");
            }
            HashSet<String> ids = new HashSet<>();
            for (Offer o : offers) {
                if (o == null || o.id() == null || !o.id().matches("[a-z][a-z0-9_]{0,47}")
                        || !ids.add(o.id()) || o.item() == null
                        || !o.item().matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || o.name() == null
                        || o.name().isBlank() || o.name().length() > 64
                        || o.name().chars().anyMatch(Character::isISOControl)
                        || !List.of("Weapons", "Armor", "Shields").contains(o.category())
                        || o.minimumLevel() < 1 || o.minimumLevel() > 50 || o.baseBronze() < 1
                        || o.baseBronze() > maximumPrice) {
                    throw new IllegalArgumentException("Invalid gambling offer");
                }
            }
            if (fragmentPools == null || fragmentPools.size() > 16) {
                throw new IllegalArgumentException("Invalid fragment pools");
            }
            for (FragmentPool p : fragmentPools) {
                if (p == null || p.id() == null || !p.id().matches("[a-z][a-z0-9_]{0,47}")
                        || !ids.add(p.id()) || p.name() == null || p.name().isBlank()
                        || p.name().length() > 64 || p.name().chars().anyMatch(
                                Character::isISOControl) || p.minimumLevel() < 1
                        || p.minimumLevel() > 50 || p.baseBronze() < 1
                        || p.baseBronze() > maximumPrice || p.fragments() == null
                        || p.fragments().isEmpty() || p.fragments().size() > 8) {
                    throw new IllegalArgumentException("Invalid fragment pool");
                }
                HashSet<String> pets = new HashSet<>();
                long weight = 0;
                for (Fragment f : p.fragments()) {
                    if (f == null || f.pet() == null || !f.pet().matches("[a-z][a-z0-9_]{0,39}")
                            || !pets.add(f.pet()) || f.weight() < 1 || f.weight() > 1_000_000) {
                        throw new IllegalArgumentException("Invalid pet fragment weight");
                    }
                    weight += f.weight();
                }
                // Capping each pool at 1,000,000 keeps the int sum in fragment() from overflowing.
                if (weight > 1_000_000) throw new IllegalArgumentException(
                        "Fragment pool weight overflow");
            }
        }
    }

    /**
     * Scales the base price by 1 + linear*n + quadratic*n*n, where n = level - 1, then multiplies
     * by ratio, rounds up and clamps to the configured bounds. At level 1 the factor is 1, so a
     * base of 100 with ratio 2.5 costs 250.
     */
    public static long price(Config c, Offer o, int level, double ratio) {
        if (level < 1 || level > 50 || !Double.isFinite(ratio) || ratio < 1 || ratio > 10) {
            throw new IllegalArgumentException("Invalid price inputs");
        }
        double n = level - 1;
        double value = o.baseBronze * (1 + c.linear * n + c.quadratic * n * n) * ratio;
        return Math.clamp((long) Math.ceil(value), c.minimumPrice, c.maximumPrice);
    }
    /**
     * The lowest allowed level is the player level minus levelBelow, but never below 1 or below
     * the offer's own minimum. A level 3 player with levelBelow 5 gets max(offer minimum, 1).
     */
    public static int minimumLevel(Config c, Offer o, int player) {
        return Math.max(o.minimumLevel(), Math.max(1, player - c.levelBelow));
    }
    /**
     * The highest allowed level is the player level plus levelAbove, capped at 50. A level 48
     * player with levelAbove 4 gets 50.
     */
    public static int maximumLevel(Config c, int player) {
        return Math.min(50, player + c.levelAbove);
    }
    /**
     * Walks the rarity names in a fixed order starting at NORMAL, not in map order, subtracting
     * each weight; a missing name counts as 0. With the default weights, rolls 0 to 64999 give
     * COMMON and roll 65000 gives UNCOMMON.
     */
    public static String rarity(Config c, int roll) {
        int total = c.rarityWeights.values().stream().mapToInt(Integer::intValue).sum();
        if (roll < 0 || roll >= total) throw new IllegalArgumentException("Invalid rarity roll");
        for (String name : List.of("NORMAL", "COMMON", "UNCOMMON", "RARE", "EPIC", "LEGENDARY")) {
            roll -= c.rarityWeights.getOrDefault(name, 0);
            if (roll < 0) return name;
        }
        throw new IllegalStateException();
    }
    private GambleRules() {}
}
