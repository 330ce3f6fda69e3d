/*
 * Pins the price rules in AuctionRules: which opening and buyout pairs each listing mode accepts,
 * the minimum next bid, the seller's proceeds after the fee, and the end time computed from hours.
 */
package dev.ralvifen.spshop.auction;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class AuctionRulesTest {
    private static void refused(String mode, long opening, long buyout) {
        assertThrows(IllegalArgumentException.class, () -> AuctionRules.prices(mode, opening, buyout), mode + " " + opening + " " + buyout);
    }

    @Test
    void pricesRefuseWhatEachListingTypeMayNotHave() {
        // The accepted cases are a sale with no opening and a buyout up to MAX, and a bid listing
        // with either no buyout or a buyout above its opening.
        assertDoesNotThrow(() -> AuctionRules.prices("sale", 0, AuctionRules.MAX));
        assertDoesNotThrow(() -> AuctionRules.prices("bid", 1, 0));
        assertDoesNotThrow(() -> AuctionRules.prices("bid", 100, 101));
        refused("sale", 0, 0);
        refused("sale", 5, 100);
        refused("sale", 0, AuctionRules.MAX + 1);
        refused("bid", 0, 0);
        refused("bid", AuctionRules.MAX + 1, 0);
        refused("bid", 100, 100);
        refused("bid", 100, -1);
        refused("swap", 0, 100);
    }

    @Test
    void minimumBidProceedsAndEnd() {
        assertEquals(1000, AuctionRules.minimumBid(1000, 0, 500));
        // With a standing bid of 1000, the minimum next bid adds 500 basis points: 1000 + 50 =
        // 1050. With no bid (0), the minimum is the opening itself.
        assertEquals(1050, AuctionRules.minimumBid(1000, 1000, 500));
        // The increment is at least 1 Bronze, even at 0 basis points or on tiny bids.
        assertEquals(11, AuctionRules.minimumBid(1, 10, 500));
        assertEquals(1001, AuctionRules.minimumBid(1, 1000, 0));
        // The fee is rounded down, not the proceeds: 5% of 1999 is 99.95, so 99 is taken and 1900
        // is paid.
        assertEquals(1900, AuctionRules.proceeds(1999, 500));
        assertEquals(AuctionRules.MAX, AuctionRules.proceeds(AuctionRules.MAX, 0));
        // The hours are added in milliseconds: 1000 + 24 * 3,600,000 = 86,401,000.
        assertEquals(86_401_000, AuctionRules.end(1000, 24));
    }
}
