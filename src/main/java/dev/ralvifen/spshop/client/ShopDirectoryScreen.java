/*
 * Shows a paged list of merchant buttons built from the shops map in ShopClient.view, and each
 * button sends a chat command to the server. init sizes a centred panel, collects the entries
 * (putting a gambling entry first when gamblingVisible is set), clamps the page and adds one page
 * of buttons. The paging buttons change the page and call rebuildWidgets, which clears the widgets
 * and runs init again. Closing opens ShopScreen, and extractRenderState draws the backdrop and
 * frame before the widgets.
 */
package dev.ralvifen.spshop.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ShopDirectoryScreen extends Screen {
    /**
     * Kept across rebuildWidgets, because init only reads it and clamps it and never resets it, so
     * paging survives the rebuild.
     */
    private int page;
    private int left;
    private int top;
    private int w;
    private int h;

    public ShopDirectoryScreen() {
        super(Component.literal("Merchants"));
    }

    @Override
    protected void init() {
        // The panel is capped at 420×300 and keeps an 8 px margin on each side when the window is
        // smaller.
        w = Math.min(420, width - 16);
        h = Math.min(300, height - 16);
        left = (width - w) / 2;
        top = (height - h) / 2;
        // With no view this is an immutable empty list, but the addFirst below is guarded by the
        // same null check, so it is only called on the ArrayList.
        var entries = ShopClient.view == null ? List.<Map.Entry<String, String>>of()
                : new ArrayList<>(ShopClient.view.shops.entrySet());
        if (ShopClient.view != null && ShopClient.view.gamblingVisible) {
            entries.addFirst(Map.entry("__gambling", "Mystery Trader (Gambling)"));
        }
        // 32 px are left for the title above the list and room for the footer buttons below it, at
        // 24 px per row; for example h = 300 gives (300 − 76) / 24 = 9 rows, and there is always
        // at least 1.
        int rows = Math.max(1, (h - 76) / 24);
        // Ceiling division, so 10 entries at 9 rows give 2 pages; an empty list still counts as 1
        // page.
        int pages = Math.max(1, (entries.size() + rows - 1) / rows);
        // Pulls the page back into range if the entry count has shrunk since the last build.
        page = Math.clamp(page, 0, pages - 1);
        int y = top + 32;
        for (var entry : entries.stream().skip((long) page * rows).limit(rows).toList()) {
            addRenderableWidget(Button.builder(Component.literal(entry.getValue()), _ -> {
                if (minecraft.getConnection() != null) {
                    // The synthetic "__gambling" key sends "gamble", and any other key sends "shop
                    // <key>"; nothing is sent while there is no connection.
                    minecraft.getConnection().sendCommand(entry.getKey().equals("__gambling") ? "gamble" : "shop " + entry.getKey());
                }
            }).bounds(left + 12, y, w - 24, 21).build());
            y += 24;
        }
        Button previous = addRenderableWidget(Button.builder(Component.literal("<"), _ -> { page--; rebuildWidgets(); }).bounds(left + 12, top + h - 30, 30, 20).build());
        // Disabled on the first page, so the button cannot take page below 0.
        previous.active = page > 0;
        Button next = addRenderableWidget(Button.builder(Component.literal(">"), _ -> { page++; rebuildWidgets(); }).bounds(left + 48, top + h - 30, 30, 20).build());
        next.active = page + 1 < pages;
        addRenderableWidget(Button.builder(Component.literal("Back"), _ -> onClose()).bounds(left + w - 90, top + h - 30, 78, 20).build());
    }

    @Override
    public void onClose() {
        // Closing goes back to ShopScreen rather than leaving the GUI.
        minecraft.gui.setScreen(new ShopScreen());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // The order matters: first the dim full-screen backdrop, then a rectangle 1 px larger that
        // becomes the gold border, then the inner panel over it; super runs last so the buttons
        // draw on top.
        graphics.fill(0, 0, width, height, 0x99080706);
        graphics.fill(left - 1, top - 1, left + w + 1, top + h + 1, 0xFFB18D49);
        graphics.fill(left, top, left + w, top + h, 0xFF211C14);
        graphics.centeredText(font, title, width / 2, top + 12, 0xFFE7C27B);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }
}
