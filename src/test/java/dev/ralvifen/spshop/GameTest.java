package dev.ralvifen.spshop;

import java.nio.file.Path;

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
}
