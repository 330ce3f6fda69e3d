/*
 * Draws the ability icon bar from ShopClient.view.skills in two places: a HUD layer before chat
 * during gameplay with no screen open, and after the inventory or creative screen has rendered,
 * with the coin wallet above the icons. layout turns the configured offset, icon size and skill
 * count into bounds kept on screen, and icons draws one cell per skill and returns the one under
 * the mouse. draw renders through ShopHudIntegration.HUD, which may place and scale the bar
 * differently, so it first maps the mouse back into layout space to find the hovered skill for the
 * tooltip.
 */
package dev.ralvifen.spshop.client;

import dev.ralvifen.spcoins.client.CoinClient;
import dev.ralvifen.spcoins.client.CoinHudIntegration;
import dev.ralvifen.spcore.api.economy.Currency;
import dev.ralvifen.spcore.client.hud.HudElement;
import dev.ralvifen.spcore.client.hud.HudRegistry;
import dev.ralvifen.spcore.client.hud.HudState;
import dev.ralvifen.spshop.ShopNetwork;
import dev.ralvifen.spshop.SpShop;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class ShopHud {
    public static void register() {
        HudRegistry.register(ShopHudIntegration.HUD);
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, Identifier.parse("sp_shop:abilities"), (graphics, delta) -> {
            Minecraft minecraft = Minecraft.getInstance();
            ShopNetwork.View view = ShopClient.view;
            if (view != null && view.hudGameplayIcons && minecraft.gui.screen() == null) {
                // Mouse −1, −1 lies left of every cell, so no tooltip appears during gameplay.
                draw(graphics, -1, -1, false);
            }
        });
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (!(screen instanceof InventoryScreen) && !(screen instanceof CreativeModeInventoryScreen)) return;
            // The listener is registered per screen instance on each init, and only for the two
            // inventory screens.
            ScreenEvents.afterExtract(screen).register((container, graphics, mouseX, mouseY, delta) -> draw(graphics, mouseX, mouseY, true));
        });
    }

    private static void draw(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean inventory) {
        Minecraft minecraft = Minecraft.getInstance();
        ShopNetwork.View view = ShopClient.view;
        if (view == null || !view.hud || minecraft.player == null) return;
        HudElement.Bounds bounds = layout(graphics.guiWidth(), graphics.guiHeight(), view.skills.size(), inventory);
        // The wallet line goes 14 px above the icons, matching the walletHeight offset in layout.
        if (inventory) CoinHudIntegration.wallet(graphics, (int) bounds.x(), (int) bounds.y() - 14);
        HudState editor = ShopHudIntegration.HUD.live();
        double localX = mouseX;
        double localY = mouseY;
        if (editor != null) {
            // A hidden or fully transparent state skips the icons and the tooltip.
            if (!editor.visible() || editor.opacity() == 0) return;
            HudElement.Bounds target = ShopHudIntegration.HUD.bounds(editor, graphics.guiWidth(), graphics.guiHeight());
            // Scale is the target width over the layout width, and the max guards against dividing
            // by zero; for example a 48 px layout drawn 96 px wide gives 2, so a mouse 20 px into
            // the target maps to 10 px into the layout.
            float scale = target.width() / Math.max(1f, bounds.width());
            localX = bounds.x() + (mouseX - target.x()) / scale;
            localY = bounds.y() + (mouseY - target.y()) / scale;
        }
        // Effectively final copies for the lambda below.
        double finalLocalX = localX;
        double finalLocalY = localY;
        // A one-element array lets the render lambda hand the hovered skill back out.
        ShopNetwork.HudAbility[] hover = new ShopNetwork.HudAbility[1];
        ShopHudIntegration.HUD.render(graphics, drawer -> hover[0] = icons(drawer, view.skills, bounds, finalLocalX, finalLocalY));
        if (hover[0] != null) {
            var skill = hover[0];
            // Negative seconds means permanent; otherwise for example 3725 s gives 3725/3600 = 1
            // h, 125/60 = 2 m and 5 s.
            String time = skill.seconds < 0 ? "Permanent" : skill.seconds / 3600 + "h " + (skill.seconds % 3600) / 60 + "m " + (skill.seconds % 60) + "s remaining";
            // The third line shows Disabled ahead of cooldown, and cooldown only when it is above
            // 0.
            graphics.tooltip(minecraft.font, List.of(Component.literal(skill.name), Component.literal(time), Component.literal(!skill.active ? "Disabled • timer continues" : skill.cooldown > 0 ? "Cooldown: " + skill.cooldown + "s" : "Active"))
                    .stream().map(part -> ClientTooltipComponent.create(part.getVisualOrderText())).toList(), mouseX, mouseY, DefaultTooltipPositioner.INSTANCE, null, false);
        }
    }

    public static HudElement.Bounds layout(int width, int height, int count, boolean inventory) {
        ShopNetwork.View view = ShopClient.view;
        // The icon size is clamped to 8–24 (12 without a view), and each cell adds 4 px of
        // spacing.
        int size = view == null ? 12 : Math.max(8, Math.min(24, view.hudSize));
        int cell = size + 4;
        int walletWidth = inventory ? Minecraft.getInstance().font.width(Currency.format(CoinClient.balance)) : 0;
        // The configured X is capped so one cell or the wallet text still fits with a 4 px margin;
        // with width 320 and a 16 px cell, x is at most 300.
        int x = Math.min(view == null ? 6 : view.hudX, Math.max(2, width - Math.max(cell, walletWidth) - 4));
        // Icons per row fill the rest of the width, at least 1; at x = 300 that is (320 − 300 − 2)
        // / 16 = 1.
        int perRow = Math.max(1, (width - x - 2) / cell);
        int walletHeight = inventory ? 14 : 0;
        // Rows are the ceiling of count over perRow, at least 1, and Y is capped so the rows plus
        // the wallet line fit above the bottom edge with 2 px left.
        int y = Math.min(view == null ? 6 : view.hudY, Math.max(2, height - walletHeight - Math.max(1, (count + perRow - 1) / perRow) * cell - 2));
        // Shifted up and left 1 px for the cell frame and down by walletHeight so the wallet sits
        // in the 14 px above; the width is that of a full row, or of count cells if there are
        // fewer.
        return new HudElement.Bounds(x - 1, y + walletHeight - 1, Math.min(Math.max(1, count), perRow) * cell, Math.max(1, (count + perRow - 1) / perRow) * cell);
    }

    public static ShopNetwork.HudAbility icons(GuiGraphicsExtractor graphics, List<ShopNetwork.HudAbility> skills, HudElement.Bounds bounds, double mouseX, double mouseY) {
        ShopNetwork.View view = ShopClient.view;
        int size = view == null ? 12 : Math.max(8, Math.min(24, view.hudSize));
        int cell = size + 4;
        int index = 0;
        // perRow is recovered from the bounds width, so the wrap matches layout when the bounds
        // came from it.
        int perRow = Math.max(1, (int) bounds.width() / cell);
        ShopNetwork.HudAbility hovered = null;
        for (ShopNetwork.HudAbility skill : skills) {
            int x = (int) bounds.x() + 1 + (index % perRow) * cell;
            int y = (int) bounds.y() + 1 + (index / perRow) * cell;
            index++;
            // Drawing stops at the first cell that would pass the bottom edge; the remaining
            // skills are not drawn.
            if (y + size + 2 > graphics.guiHeight()) break;
            // The hit area includes the 1 px frame around the icon.
            boolean hover = mouseX >= x - 1 && mouseX < x + size + 2 && mouseY >= y - 1 && mouseY < y + size + 2;
            graphics.fill(x - 1, y - 1, x + size + 1, y + size + 1, hover ? 0xDD867344 : 0x80181D20);
            if (SpShop.validItem(skill.icon)) {
                graphics.pose().pushMatrix();
                graphics.pose().translate(x, y);
                // Item icons are 16 px, so this scales them to the configured size.
                graphics.pose().scale(size / 16f);
                graphics.item(new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(skill.icon))), 0, 0);
                graphics.pose().popMatrix();
            }
            // Disabled skills and skills on cooldown get a dark overlay on top of the icon.
            if (!skill.active || skill.cooldown > 0) graphics.fill(x, y, x + size, y + size, 0x90181D20);
            if (hover) hovered = skill;
        }
        return hovered;
    }
}
