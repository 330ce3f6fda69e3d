package dev.ralvifen.spshop.auction;

import dev.ralvifen.spshop.ShopConfig;

/**
 * Price rules shared by the server and the client screen. Amounts are in Bronze, capped at the
 * wallet limit of 1,000,000,000,000.
 */
public final class AuctionRules {
    static final long MAX = ShopConfig.MAX_COINS;

    /**
     * A "sale" has no opening bid and a price of 1 to MAX. A "bid" listing opens at 1 to MAX and
     * its buyout is 0 (none) or above the opening bid. Throws with the reason otherwise.
     */
    public static void prices(String mode, long opening, long buyout) {
        if ("sale".equals(mode)) {
            if (opening != 0 || buyout < 1 || buyout > MAX) throw new IllegalArgumentException("Price must be between 1 Bronze and 100,000,000 Gold");
        } else if ("bid".equals(mode)) {
            if (opening < 1 || opening > MAX) throw new IllegalArgumentException("Starting bid must be between 1 Bronze and 100,000,000 Gold");
            if (buyout < 0 || buyout > MAX || (buyout > 0 && buyout <= opening)) throw new IllegalArgumentException("Buyout must be 0 (none) or above the starting bid");
        } else throw new IllegalArgumentException("Unknown listing type");
    }

    /**
     * Milliseconds; 24 hours after 1000 is 86,401,000.
     */
    public static long end(long created, int hours) {
        return Math.addExact(created, Math.multiplyExact(hours, 3_600_000L));
    }

    /**
     * The opening bid while nobody has bid; afterwards the bid plus the increment, at least 1
     * Bronze. At 500 basis points a bid of 1000 needs 1050 next.
     */
    public static long minimumBid(long opening, long bid, int incrementBasisPoints) {
        return bid <= 0 ? opening : Math.addExact(bid, Math.max(1L, Math.multiplyExact(bid, (long) incrementBasisPoints) / 10_000L));
    }

    /**
     * What the seller receives; the fee is rounded down, so 500 basis points on 1999 leave 1900.
     */
    public static long proceeds(long price, int feeBasisPoints) {
        return price - Math.multiplyExact(price, (long) feeBasisPoints) / 10_000L;
    }

    private AuctionRules() {}
}
