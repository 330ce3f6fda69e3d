/*
 * Client shop screen for the mystery trader: it lists rows from the shared view held in
 * GamblingClient, filtered by category tabs and split into pages, and lets the player pick one and
 * buy it. layout() rebuilds every widget from the screen state (category, page, selected, pending,
 * confirm) and parses the last result item. extractRenderState redraws the list, the details, the
 * chance percentages and the status text each frame, using the geometry layout() computed.
 * request() sets pending to lock the controls until update() clears it. Buying takes two clicks:
 * the first arms confirm and the second sends "buy".
 */
package dev.ralvifen.spshop.client;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import dev.ralvifen.mmorpg.equipment.AffixRules;
import dev.ralvifen.spcoins.client.CoinHudIntegration;
import dev.ralvifen.spcore.api.economy.Currency;
import dev.ralvifen.spshop.gambling.GamblingNetwork;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class GamblingScreen extends ShopUi {
    private static final List<String> TYPES = List.of(
            "All", "Weapons", "Armor", "Shields", "Pets"
    );
    /**
     * Geometry and paging values are set in layout() and read again in extractRenderState, so
     * drawn rows line up with their tile buttons.
     */
    private int lw, rw, cx, rx, cw, startY, page, count, step;
    private String category = "All";
    private String selected = "";
    private boolean pending;
    private boolean confirm;
    private ItemStack result = ItemStack.EMPTY;

    public GamblingScreen() {
        super("MYSTERY TRADER");
    }

    /**
     * May be null before any data arrives, so layout and rendering both check it before using it.
     */
    private GamblingNetwork.View view() {
        return GamblingClient.view;
    }

    /**
     * "All" keeps every row; any other tab keeps only rows whose category equals the tab label
     * exactly.
     */
    private List<GamblingNetwork.Row> filtered() {
        return view().rows.stream()
                .filter(row -> category.equals("All") || category.equals(row.category()))
                .toList();
    }

    /**
     * Returns null when nothing is selected or when the selected id has left the rows after a
     * refresh, and that disables the Gamble button.
     */
    private GamblingNetwork.Row chosen() {
        return view().rows.stream().filter(row -> row.id().equals(selected)).findFirst().orElse(null);
    }

    protected void init() {
        layout();
    }

    @Override
    protected void layout() {
        panelWidth = Math.min(680, width - 20);
        panelHeight = Math.min(390, height - 20);
        left = (width - panelWidth) / 2;
        top = (height - panelHeight) / 2;
        // With a panel width of 680, the left column is max(75, 113) = 113 and the right is
        // max(155, 226) = 226.
        lw = Math.max(75, panelWidth / 6);
        rw = Math.max(155, panelWidth / 3);
        cx = left + lw + 12;
        rx = left + panelWidth - rw;
        cw = rx - cx - 8;
        startY = top + 52;
        step = 32;
        // With a panel height of 390, this gives (390 - 118) / 32 = 8 rows per page. The floor of
        // 1 keeps the page arithmetic from dividing by zero.
        count = Math.max(1, (panelHeight - 118) / step);
        // Without a view, no widgets are added, not even the close button.
        if (view() == null) return;
        List<GamblingNetwork.Row> rows = filtered();
        // Keeps the page valid after filtering: 17 rows at 8 per page give a last page of 16 / 8 =
        // 2, and an empty list gives page 0.
        page = Math.clamp(page, 0, Math.max(0, (rows.size() - 1)
                / count));
        button("X", left + panelWidth - 25, top + 5, 20, this::onClose);
        int y = 0;
        for (String type : TYPES) {
            var tab = button(type, left + 8, startY + y++
                    * 25, lw - 8, () -> { category = type; page = 0;
                        confirm = false; rebuildWidgets();
                    });
            // The current category's tab is disabled so that it marks the selection.
            tab.active = !category.equals(type);
        }
        for (int i = 0; i < count && page * count + i <
                rows.size(); i++) {
            var row = rows.get(page * count + i);
            // Picking a tile resets any armed confirmation. Tiles are disabled while a request is
            // pending.
            tileButton(row.name(), cx, startY + i * step, cw,
                    step - 3, () -> { selected = row.id();
                        confirm = false; rebuildWidgets();
                    }).active = !pending;
        }
        int by = top + panelHeight - 59;
        button("<", cx, by, 26, () -> { page--; confirm = false;
            rebuildWidgets(); }).active = page > 0 && !pending;
        // Active only if rows remain past this page: page 1 with 8 per page and 17 rows gives 16 <
        // 17.
        button(">", cx + 70, by, 26, () -> { page++; confirm =
                false; rebuildWidgets(); }).active = (page + 1) *
                count < rows.size() && !pending;
        button("Refresh", rx + 7, by, rw - 17, () -> request(
                "refresh", "")).active = !pending;
        var chosen = chosen();
        // Enabled only if a row is chosen, nothing is pending, the view isn't locked, the balance
        // covers the price and the quote hasn't expired. These are checked only when widgets are
        // rebuilt.
        button(confirm ? "Confirm purchase" : "Gamble", rx + 7,
                top + panelHeight - 31, rw - 17, () -> {
                    // The first click only arms confirm. Changing the tab, page or tile disarms
                    // it, so "buy" is sent only after two clicks in a row.
                    if (!confirm) { confirm = true; rebuildWidgets(); }
                    else if (chosen() != null) request(
                            "buy", selected);
                }).active = chosen != null && !pending && !view().locked && view().balance >= chosen.price() && System.currentTimeMillis() < view().expires;
        try {
            // The result JSON is decoded with a registry-aware context. A decode failure leaves
            // the result empty, and the last-result panel is then hidden.
            result = view().result.isEmpty()
                    ? ItemStack.EMPTY
                    : ItemStack.OPTIONAL_CODEC.parse(minecraft.level.registryAccess().createSerializationContext(JsonOps.INSTANCE),
                                    JsonParser.parseString(view().result)).getOrThrow();
        } catch (Exception ignored) {
            result = ItemStack.EMPTY;
        }
    }

    private void request(String operation, String id) {
        // Allows one request in flight; further clicks are ignored until update() clears pending.
        if (pending) return;
        pending = true;
        confirm = false;
        GamblingClient.send(operation, id);
        rebuildWidgets();
    }

    /**
     * Clears the lock and any armed confirmation, then rebuilds from whatever the view now holds.
     */
    public void update() {
        pending = false;
        confirm = false;
        rebuildWidgets();
    }

    @Override
    public void onClose() {
        // The server is told of the close only if a view was received.
        if (view() != null) GamblingClient.send("close", "");
        minecraft.gui.setScreen(null);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Wraps the text at no less than 30 pixels, draws 10 pixels per line and returns the y just
     * below the last line.
     */
    private int wrap(GuiGraphicsExtractor g, String text, int x, int
            y, int width, int color) {
        for (var line : font.split(Component.literal(text), Math.max(30, width))) {
            g.text(font, line, x, y, color);
            y += 10;
        }
        return y;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX,
                                   int mouseY, float a) {
        g.fill(0, 0, width, height, 0x99080706);
        super.extractRenderState(g, mouseX, mouseY, a);
        if (view() == null) return;
        g.text(font, "Level " + view().level + "  |  Economy x" +
                String.format(Locale.ROOT, "%.2f", view().index),
                cx, top + 34, 0xFFC6B99C);
        // Seconds are rounded up: 1500 ms left shows (1500 + 999) / 1000 = 2s, and a past expiry
        // is clamped to 0.
        line(g, "Quote: " + Math.max(0, (view().expires -
                System.currentTimeMillis() + 999) / 1000) + "s",
                left + 9, top + 34, lw - 10, 0xFFB8AB91);
        g.fill(cx - 5, startY - 3, cx - 4, top + panelHeight - 69,
                0xFF675637);
        g.fill(rx - 3, startY - 3, rx - 2, top + panelHeight - 69,
                0xFF675637);
        int descY = startY + 138;
        g.enableScissor(left + 6, descY, left + lw - 2, top +
                panelHeight - 65);
        wrap(g, "Choose equipment or one random pet fragment.",
                left + 9, descY, lw - 18, 0xFFB8AB91);
        g.disableScissor();
        var rows = filtered();
        // Iterates the same page slice as the tile buttons in layout().
        for (int i = 0; i < count && page * count + i < rows.size(); i++) {
            var row = rows.get(page * count + i);
            int y = startY + i * step;
            // The icon comes from a registry lookup of the row's item id string.
            ItemStack icon = new ItemStack(BuiltInRegistries.ITEM.getValue(
                    Identifier.parse(row.item())));
            g.item(icon, cx + 4, y + 5);
            line(g, row.name(), cx + 25, y + 5, cw - 30,
                    row.id().equals(selected) ? 0xFFFFDF8C
                            : 0xFFE0C9A0);
            line(g, Currency.format(row.price()), cx + 25, y + 16,
                    cw - 30, 0xFFBBAA8B);
            if (mouseX >= cx && mouseX < cx + cw && mouseY >= y &&
                    mouseY < y + step - 3) g.setTooltipForNextFrame(
                    font, Component.literal(row.name() + " | " +
                            Currency.format(row.price()) + (row.category().equals("Pets") ? " | 1 random pet fragment" : " | Item level " + row.minimumLevel() + "–" + row.maximumLevel() + " | Unknown bonuses")),
                    mouseX, mouseY);
        }
        // Total pages by ceiling division: 17 rows at 8 per page give (17 + 7) / 8 = 3, and no
        // rows still shows 1.
        g.text(font, (page + 1) + " / " + Math.max(1, (rows.size() +
                        count - 1) / count), cx + 30,
                top + panelHeight - 53, 0xFFC6B99C);
        int ix = rx + 9;
        int y = startY;
        var chosen = chosen();
        if (chosen != null) {
            y = wrap(g, chosen.name(), ix, y, rw - 20, 0xFFEAD18E) + 4;
            y = wrap(g, "Price: " + Currency.format(chosen.price()),
                    ix, y, rw - 20, 0xFFE1C27A);
            y = wrap(g, chosen.category().equals("Pets") ? "1 fragment; collect in /pets." : "Item level: " + chosen.minimumLevel() + "–" + chosen.maximumLevel(), ix, y + 3, rw - 20, 0xFFC6B99C);
        } else y = wrap(g, "Select an item type.", ix, y, rw - 20,
                0xFFC6B99C);
        y += 8;
        boolean petResult = chosen != null && chosen.category().equals("Pets");
        g.text(font, petResult ? "FRAGMENT CHANCES" : "QUALITY CHANCES", ix, y, 0xFFE1C27A);
        y += 12;
        if (petResult) {
            // Pet percentages are relative to the sum of the fragment weights: weights 3 and 1
            // show 75.00% and 25.00%.
            int sum = chosen.fragmentChances().stream().mapToInt(GamblingNetwork.Chance::weight).sum();
            for (var chance : chosen.fragmentChances()) {
                line(g, chance.name() + "  " + String.format(Locale.ROOT, "%.2f%%", 100.0 * chance.weight() / sum), ix, y, rw - 20, 0xFF86C9C1);
                y += 11;
            }
        } else {
            // Equipment percentages use the total of the view's quality weights. Qualities are
            // listed in a fixed order, and zero weights are skipped. Each name must match a Rarity
            // constant for valueOf.
            int total = view().weights.values().stream().mapToInt(Integer::intValue).sum();
            for (String quality : List.of("NORMAL", "COMMON", "UNCOMMON", "RARE", "EPIC", "LEGENDARY")) {
                int weight = view().weights.getOrDefault(quality, 0);
                if (weight == 0) continue;
                line(g, quality + "  " + String.format(Locale.ROOT, "%.2f%%", 100.0 * weight / total), ix, y, rw - 20, 0xFF000000 | AffixRules.Rarity
                        .valueOf(quality).color);
                y += 11;
            }
        }
        y += 4;
        // Shown only when layout() decoded a non-empty result.
        if (!result.isEmpty()) {
            g.text(font, "LAST RESULT", ix, y, 0xFFE1C27A);
            y += 12;
            g.item(result, ix, y);
            line(g, result.getHoverName().getString(), ix + 21, y + 4, rw - 40, 0xFFD7C6A7);
            if (mouseX >= ix && mouseX < rx + rw - 9 && mouseY >= y && mouseY < y + 20) g.setTooltipForNextFrame(font, result, mouseX, mouseY);
            y += 23;
        }
        // The scissor clips the status text to the space left above the bottom buttons.
        g.enableScissor(rx + 6, y, rx + rw - 8, top + panelHeight - 64);
        // A locked view takes priority, then a non-blank server message, then the default hint for
        // the chosen kind.
        if (view().locked) wrap(g, "Interrupted purchase: staff review required.", ix, y, rw - 20, 0xFFE58272);
        else if (!view().message.isBlank()) wrap(g, view().message, ix, y, rw - 20, 0xFFD2BD92);
        else wrap(g, petResult ? "Species chances are separate from equipment quality. This does not unlock a pet directly." : "+0, no augmentation or inserted runes. Equip requirements may exceed your level.", ix, y, rw - 20, 0xFFB8AB91);
        g.disableScissor();
        // The balance is drawn by the coin HUD helper at the bottom left of the panel.
        CoinHudIntegration.draw(g, view().balance, left + 10, top +
                panelHeight - 27, 0xFFE6D9BA);
    }
}
