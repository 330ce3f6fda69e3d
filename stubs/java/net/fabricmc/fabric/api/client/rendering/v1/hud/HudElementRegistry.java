// Stand-in for Fabric API's HUD element registry: the launcher draws the elements in order when no screen is open.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    /** The added elements, in drawing order (vanilla layers are not drawn). */
    public static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    public static void attachElementBefore(Identifier before, Identifier id, HudElement element) {
        if (ELEMENTS.putIfAbsent(id, element) != null) throw new IllegalArgumentException("Duplicate HUD element " + id);
    }
}
