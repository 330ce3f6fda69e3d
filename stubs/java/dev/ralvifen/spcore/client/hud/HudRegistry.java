// Stand-in for sp_core's HUD registry (keeps the registered elements).
package dev.ralvifen.spcore.client.hud;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HudRegistry {
    /** Stand-in: the registered elements, in order. */
    public static final List<HudElement> ELEMENTS = new CopyOnWriteArrayList<>();

    public static void register(HudElement element) {
        if (ELEMENTS.stream().anyMatch(e -> e.id().equals(element.id()))) throw new IllegalArgumentException("Duplicate HUD element " + element.id());
        ELEMENTS.add(element);
    }

    private HudRegistry() {}
}
