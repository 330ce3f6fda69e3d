/*
 * Opens the shop by command and checks that the screen lists Oak Log at 8b. It then clicks a slot
 * and checks that quitting writes the shop file into the world folder.
 */
package dev.ralvifen.spshop;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class StartTest extends GameTest {
    @Test
    void shopOpensSelectsAndSavesOnQuit() throws Exception {
        String screen = lines("/shop", "screen");
        assertTrue(screen.contains("(ShopScreen)") && screen.contains("Oak Log") && screen.contains("8b"), screen);
        // One click on slot 12 must put one item into the pack, priced at 8 Bronze.
        assertTrue(lines("click 12", "screen").contains("Pack: 1 item(s)\n  | Price: 8 Bronze"));
        game.line("quit");
        assertTrue(Files.exists(run.resolve("world/sp-shop.json")));
    }
}
