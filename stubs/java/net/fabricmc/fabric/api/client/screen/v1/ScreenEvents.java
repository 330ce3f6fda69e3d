// Stand-in for Fabric API's screen events: AFTER_INIT (fired by Screen.init) and per-screen afterExtract (fired by the launcher after drawing).
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
    public interface AfterInit { void afterInit(Minecraft client, Screen screen, int width, int height); }
    public interface AfterExtract { void afterExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta); }

    public static final Event<AfterInit> AFTER_INIT = new Event<>(ls -> (c, s, w, h) -> ls.forEach(l -> l.afterInit(c, s, w, h)));
    private static final Map<Screen, Event<AfterExtract>> EXTRACT = new WeakHashMap<>();

    public static Event<AfterExtract> afterExtract(Screen screen) {
        return EXTRACT.computeIfAbsent(screen, s -> new Event<>(ls -> (sc, g, x, y, d) -> ls.forEach(l -> l.afterExtract(sc, g, x, y, d))));
    }

    /** A screen's own listeners are dropped each time it is initialised again. */
    public static void reset(Screen screen) { EXTRACT.remove(screen); }
}
