// Stand-in for sp_core's per-player HUD element (layout and an optional editor placement).
package dev.ralvifen.spcore.client.hud;

import java.util.function.BiFunction;
import java.util.function.Consumer;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class PersonalHudElement implements HudElement {
    private final String id;
    private final BiFunction<Integer, Integer, Bounds> layout;
    private HudState state;

    public PersonalHudElement(String id, String mod, String description, BiFunction<Integer, Integer, Bounds> layout, Consumer<GuiGraphicsExtractor> renderer) {
        this.id = id; this.layout = layout;
    }

    @Override public String id() { return id; }

    /** The editor placement, or null while the element keeps its own layout. */
    public HudState live() { return state; }

    /** Stand-in: places the element as the sp_core HUD editor would (null restores the layout). */
    public void place(HudState value) { state = value; }

    /** The placed bounds: the layout size scaled, at the placed position. */
    public Bounds bounds(HudState placed, int width, int height) {
        Bounds b = layout.apply(width, height);
        return placed == null ? b : new Bounds(placed.x(), placed.y(), b.width() * placed.scale(), b.height() * placed.scale());
    }

    /** Runs the drawer unless the placement hides the element. */
    public void render(GuiGraphicsExtractor g, Consumer<GuiGraphicsExtractor> drawer) {
        if (state == null || state.visible() && state.opacity() > 0) drawer.accept(g);
    }
}
