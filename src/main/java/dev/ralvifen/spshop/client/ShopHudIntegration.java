/*
 * Registers the shop's ability bar as a PersonalHudElement whose bounds come from ShopHud.layout
 * and whose drawing comes from ShopHud.icons. skills() returns three placeholder abilities when
 * there is no view or its skill list is empty, so the element still has content to size and draw.
 */
package dev.ralvifen.spshop.client;

import dev.ralvifen.spcore.client.hud.PersonalHudElement;
import dev.ralvifen.spshop.ShopNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public final class ShopHudIntegration {
    static List<ShopNetwork.HudAbility> skills() {
        if (ShopClient.view != null && !ShopClient.view.skills.isEmpty()) return ShopClient.view.skills;
        var preview = new ArrayList<ShopNetwork.HudAbility>();
        for (String icon : List.of("minecraft:ender_pearl", "minecraft:blaze_powder", "minecraft:feather")) {
            var skill = new ShopNetwork.HudAbility();
            skill.icon = icon;
            skill.name = "Ability";
            skill.active = true;
            // −1 seconds shows as Permanent in ShopHud's tooltip.
            skill.seconds = -1;
            preview.add(skill);
        }
        return preview;
    }

    static boolean inventory() {
        // True for any container screen, which adds the wallet row to the bounds computed below.
        return Minecraft.getInstance().gui.screen() instanceof AbstractContainerScreen<?>;
    }

    /**
     * The bounds lambda passes inventory(), but the drawing lambda always lays out without the
     * wallet row and passes mouse −1, −1, so drawing through it never reports a hover.
     */
    public static final PersonalHudElement HUD = new PersonalHudElement(
            "sp_shop:abilities", "SP Shop", "Active abilities",
            (width, height) -> ShopHud.layout(width, height, skills().size(), inventory()),
            graphics -> ShopHud.icons(graphics, skills(), ShopHud.layout(graphics.guiWidth(), graphics.guiHeight(), skills().size(), false), -1, -1));
}
