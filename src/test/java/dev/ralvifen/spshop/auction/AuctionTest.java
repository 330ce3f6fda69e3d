package dev.ralvifen.spshop.auction;

import dev.ralvifen.spshop.GameTest;
import dev.ralvifen.spshop.client.AuctionClient;
import org.junit.jupiter.api.Test;

class AuctionTest extends GameTest {
    @Test
    void scratch() throws Exception {
        lines("/give minecraft:diamond 10", "/give minecraft:iron_sword 1", "/auction");
        Thread.sleep(200); game.line("click 6");
        System.err.println("TOKEN " + AuctionClient.view.token + " tab " + AuctionClient.view.tab);
        lines("click 8", "type 63 1", "type 66 50", "click 69");
        Thread.sleep(200);
        System.err.println("TOKEN " + AuctionClient.view.token);
        game.line("click 69");
        System.err.println("TOKEN " + AuctionClient.view.token + " msg " + AuctionClient.view.message);
    }
}
