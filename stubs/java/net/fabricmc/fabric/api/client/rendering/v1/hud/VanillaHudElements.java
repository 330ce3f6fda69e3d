// Stand-in for Fabric API's vanilla HUD layer ids (only the one the mod anchors to).
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.resources.Identifier;

public final class VanillaHudElements {
    public static final Identifier CHAT = Identifier.parse("minecraft:chat");
}
