// Stand-in for sp_core's HUD placement state (set through the HUD editor).
package dev.ralvifen.spcore.client.hud;

public record HudState(boolean visible, float opacity, float x, float y, float scale) {}
