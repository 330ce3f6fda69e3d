// Stand-in for sp_core's CurrencyDisplay (draws the currency legend as text).
package dev.ralvifen.spcore.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class CurrencyDisplay {
    public static void draw(GuiGraphicsExtractor g, int x, int y, int width, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        g.text(font, font.plainSubstrByWidth("1 Gold = 100 Silver = 10,000 Bronze", Math.max(1, width)), x, y, 0xFFD9B760);
    }

    private CurrencyDisplay() {}
}
