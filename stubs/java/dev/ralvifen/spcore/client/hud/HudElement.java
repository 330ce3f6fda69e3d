// Stand-in for sp_core's HUD element type.
package dev.ralvifen.spcore.client.hud;

public interface HudElement {
    record Bounds(float x, float y, float width, float height) {}

    String id();
}
