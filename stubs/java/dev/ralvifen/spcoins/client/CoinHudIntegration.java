// Stand-in for sp_coins' wallet HUD drawing (text only).
package dev.ralvifen.spcoins.client;

import dev.ralvifen.spcore.api.economy.Currency;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class CoinHudIntegration {
    public static void wallet(GuiGraphicsExtractor g, int x, int y) { draw(g, CoinClient.balance, x, y, 0xFFE6D9BA); }

    public static void draw(GuiGraphicsExtractor g, long balance, int x, int y, int color) {
        g.text(Minecraft.getInstance().font, "Wallet: " + Currency.format(balance), x, y, color);
    }

    private CoinHudIntegration() {}
}
