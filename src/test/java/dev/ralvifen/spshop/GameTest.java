package dev.ralvifen.spshop;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvifen.spcoins.CoinsApi;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.impl.Launcher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in game on a fresh run folder the way the start command does. */
public abstract class GameTest {
    @TempDir protected Path run;
    protected Launcher.Game game;

    @BeforeEach
    void startGame() throws Exception { game = Launcher.start(run); }

    @AfterEach
    void stopGame() { game.stop(); }

    /** Runs typed lines, waiting out the mod's action throttles (100 ms shop, 150 ms gambling and auction), and returns the last output. */
    protected String lines(String... typed) throws InterruptedException {
        String out = "";
        for (String t : typed) { Thread.sleep(160); out = game.line(t); }
        return out;
    }

    /** The number of the open screen's widget of this kind ("button", "edit") and label. */
    protected String index(String kind, String label) {
        String screen = game.line("screen");
        Matcher m = Pattern.compile("\\[(\\d+)] " + kind + " \"" + Pattern.quote(label) + "\"").matcher(screen);
        assertTrue(m.find(), label + " not on\n" + screen);
        return m.group(1);
    }

    /** Clicks the buttons with these labels in turn, as a player would, and returns the screen after. */
    protected String click(String... labels) throws InterruptedException {
        for (String label : labels) lines("click " + index("button", label));
        return game.line("screen");
    }

    protected String fill(String label, String value) throws InterruptedException { return lines("type " + index("edit", label) + " " + value); }

    protected long coins() { return CoinsApi.balance(game.server(), game.player().getUUID()); }

    protected void coins(long value) throws Exception { CoinsApi.set(game.server(), game.player().getUUID(), value); }
}
