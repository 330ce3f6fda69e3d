/*
 * Toggles the draft's showGambling flag and explains when the server makes Gambling available. The
 * flag lives only in the draft until it is saved from the editor.
 */
package dev.ralvifen.spshop.client;

import dev.ralvifen.spshop.ShopConfig;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class GamblingOptions extends ShopUi {
    private final Screen parent; private final ShopConfig draft;
    GamblingOptions(Screen parent, ShopConfig draft) { super("SHOP • GAMBLING BUTTON"); this.parent = parent; this.draft = draft; }
    @Override protected void init() { layout();
        // The button stays active while the flag is on, so it can still be switched off when the
        // server reports Gambling unavailable.
        button("Show Gambling: " + (draft.showGambling ? "On" : "Off"), left + 10, top + 38, panelWidth - 20, () -> { draft.showGambling = !draft.showGambling; rebuildWidgets(); }).active = ShopClient.view.gamblingAvailable || draft.showGambling;
        footer("Back", this::onClose); }
    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) { super.extractRenderState(g, mx, my, dt); int y = top + 72;
        String[] lines = {"Requires SP RPG 0.12.0+ on server and client.", ShopClient.view.gamblingAvailable ? "Server status: Gambling is available." : "Unavailable: install RPG and enable valid Gambling settings, then restart/reload.", "Hidden automatically when Gambling is unavailable.", "Players also need sp.gambling.use, Survival/Adventure and an unrestricted area.", "Back → Save to world in the editor saves this preference."};
        // Each message is wrapped to the panel width, at 11 pixels per line with 8 extra pixels
        // between messages.
        for (String value : lines) { for (FormattedCharSequence line : font.split(Component.literal(value), panelWidth - 24)) { g.text(font, line, left+12, y, 0xFFD7BD86); y += 11; } y += 8; } }
    @Override public void onClose() { minecraft.gui.setScreen(parent); }
}
