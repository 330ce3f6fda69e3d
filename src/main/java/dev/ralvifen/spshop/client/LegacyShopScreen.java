/*
 * Drives a paged, card-based shop menu. It leads the player from sections to categories, then
 * group rows and item tiles, then a detail view where a buy, sell or ability purchase is confirmed
 * and sent to the server. Each navigation step changes a few string fields and rebuilds the
 * widgets. init reads those fields in a fixed priority (receipt, selection, category, section) to
 * pick the view to build. Sending marks the screen pending until update sees a new server token or
 * tick gives up after 100 ticks, and rendering paints the icons and labels collected during init
 * plus the header and the selected entry's details.
 */
package dev.ralvifen.spshop.client;

import dev.ralvifen.spshop.ShopCatalog;
import dev.ralvifen.spshop.ShopConfig;
import dev.ralvifen.spshop.ShopNetwork;
import dev.ralvifen.spshop.SpShop;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class LegacyShopScreen extends ShopUi {
    /**
     * One card in the section or category list: the display name, the item id drawn as its icon,
     * and the action run when it is clicked.
     */
    private record Row(String name, String icon, Runnable run) {}

    /**
     * Item id drawn at a screen position; collected during init and painted by extractRenderState
     * only if the id names a valid item.
     */
    private record Icon(String item, int x, int y) {}

    /**
     * Text painted at a position, with the width handed to the inherited line helper.
     */
    private record Label(String text, int x, int y, int width) {}

    private final List<Icon> icons = new ArrayList<>();
    private final List<Label> labels = new ArrayList<>();
    /**
     * Navigation state. An empty section means the top-level list, and an empty category means the
     * section's card list. An empty group means the group rows, and a non-empty selected opens the
     * detail view for an offer or ability id, with kind telling which.
     */
    private String section = "";
    private String category = "";
    private String group = "";
    private String variant = "";
    private String selected = "";
    private String kind = "";
    /**
     * Confirmation step of the detail view: empty, buy, sell, ability or ability_final; the buy
     * and sell values double as the action sent to the server.
     */
    private String confirm = "";
    /**
     * Server token at the moment of sending; update treats any different token in the view as the
     * reply to this request.
     */
    private String sentToken = "";
    /**
     * page indexes the current card, variant-column or tile page; rowPage pages the group rows and
     * is reset only by navigate.
     */
    private int page;
    private int rowPage;
    /**
     * Item multiplier (1 to 64) for offers, or hours for abilities, where 0 means the permanent
     * plan.
     */
    private int quantity = 1;
    /**
     * Ticks since the last send; tick stops waiting after 100.
     */
    private int pendingTicks;
    private boolean pending;
    private boolean receipt;
    private boolean receiptSuccess;
    private String sentAction = "";
    private String receiptMessage = "";

    public LegacyShopScreen() {
        super("SP SHOP");
    }

    /**
     * Called by the network receiver only for snapshots that carry config. When a request is
     * pending and the token has changed, the server's message becomes the note. For buy, sell and
     * ability the message moves into a receipt instead, so a toggle only updates the note.
     */
    public void update() {
        if (pending && !ShopClient.view.token.equals(sentToken)) {
            pending = false;
            note = ShopClient.view.message;
            confirm = "";
            if (Set.of("buy", "sell", "ability").contains(sentAction)) {
                receipt = true;
                receiptMessage = note;
                // a completed trade is recognised by the wording of the server's reply
                receiptSuccess = note.startsWith("Bought ") || note.startsWith("Sold ") || note.startsWith("Purchased ");
                note = "";
            }
            rebuildWidgets();
        }
    }

    private ShopConfig config() {
        return ShopClient.view.config;
    }

    /**
     * Jumps to a section and category and clears every deeper level, the confirmation and both
     * page counters, so a selection or page from the previous view never carries over.
     */
    private void navigate(String s, String cat) {
        note = "";
        section = s;
        category = cat;
        group = "";
        variant = "";
        selected = "";
        confirm = "";
        page = 0;
        rowPage = 0;
        rebuildWidgets();
    }

    /**
     * Uses the item's display name for valid ids; any other id is shown as the raw string.
     */
    private String itemName(String id) {
        return SpShop.validItem(id) ? new net.minecraft.world.item.ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(id))).getHoverName().getString() : id;
    }

    /**
     * Enabled offers of the current section and category, in config order; groups and itemGrid
     * filter this list further.
     */
    private List<ShopConfig.Offer> offers() {
        return config().offers.stream()
                .filter(o -> o.enabled && o.section.equals(section) && o.category.equals(category))
                .toList();
    }

    /**
     * Builds the widgets for whichever view the state fields describe, checked in order: receipt,
     * detail, group rows or item grid, and finally the section or card list. Icons and labels are
     * cleared first because each rebuild refills them.
     */
    protected void init() {
        layout();
        icons.clear();
        labels.clear();
        // Until config has arrived, only the base layout is set up and nothing is listed.
        if (config() == null) {
            return;
        }
        if (receipt) {
            // The receipt uses its own compact panel centred on screen, overriding the size layout
            // chose.
            panelWidth = Math.min(360, width - 12);
            panelHeight = 170;
            left = (width - panelWidth) / 2;
            top = (height - panelHeight) / 2;
            // Leaving the receipt keeps the navigation state, so the player returns to the view
            // the request was sent from.
            button("Continue shopping", left + 10, top + panelHeight - 27, 150, () -> {
                receipt = false;
                receiptMessage = "";
                rebuildWidgets();
            });
            footer("Close", this::onClose);
            return;
        }

        if (!selected.isEmpty()) {
            details();
            return;
        }

        if (!category.isEmpty()) {
            if (group.isEmpty()) {
                groups();
            } else {
                itemGrid();
            }
            return;
        }

        ArrayList<Row> list = new ArrayList<>();
        // The top level lists the configured sections plus a fixed pseudo-section for the player's
        // own abilities.
        if (section.isEmpty()) {
            for (ShopConfig.Section s : config().sections) {
                list.add(new Row(s.name, s.icon, () -> navigate(s.id, "")));
            }
            list.add(new Row("My abilities", "minecraft:nether_star", () -> navigate("@owned", "")));
        } else if (section.equals("@owned")) {
            // Each owned ability row shows its remaining time and on/off state; clicking sends a
            // toggle at once, with no confirmation step.
            for (ShopNetwork.HudAbility skill : ShopClient.view.skills) {
                list.add(new Row(skill.name + "  " + ShopClient.duration(skill.seconds) + (skill.active ? "  ON" : "  OFF"), skill.icon, () -> send("toggle", skill.type)));
            }
        } else {
            // Categories named in config for this section come first in config order, then any
            // extra category used by an enabled offer, with duplicates dropped by the set. Enabled
            // abilities of the section follow as their own cards.
            LinkedHashSet<String> cats = new LinkedHashSet<>();
            for (ShopConfig.Category c : config().categories) {
                if (c.section.equals(section)) {
                    cats.add(c.name);
                }
            }
            for (ShopConfig.Offer o : config().offers) {
                if (o.enabled && o.section.equals(section)) {
                    cats.add(o.category);
                }
            }
            for (String cat : cats) {
                list.add(new Row(cat, ShopCatalog.icon(cat), () -> navigate(section, cat)));
            }
            for (ShopConfig.Ability a : config().abilities) {
                if (a.enabled && a.section.equals(section)) {
                    list.add(new Row(a.name, a.icon, () -> {
                        selected = a.type;
                        kind = "ability";
                        rebuildWidgets();
                    }));
                }
            }
        }

        // Two cards per row, with one row per 50 pixels beyond a 100-pixel margin and at least one
        // row. The division truncates before doubling: a 170-pixel panel gives 70 / 50 = 1 row, so
        // 2 cards, and a 260-pixel panel gives 3 rows, so 6 cards.
        int capacity = Math.max(2, (panelHeight - 100) / 50 * 2);
        int cardWidth = (panelWidth - 26) / 2;
        // Clamps the page to the last one that has cards; 7 cards at capacity 6 allow pages 0 and
        // 1, and an empty list keeps page 0.
        page = Math.max(0, Math.min(page, Math.max(0, (list.size() - 1) / capacity)));
        for (int i = 0; i < capacity && page * capacity + i < list.size(); i++) {
            Row row = list.get(page * capacity + i);
            // Even indices go in the left column and odd ones in the right, two per row.
            int x = left + 10 + (i % 2) * (cardWidth + 6);
            int y = top + 44 + (i / 2) * 50;
            // Cards are disabled while a request awaits its reply.
            button(row.name, x, y, cardWidth, 44, row.run).active = !pending;
            icons.add(new Icon(row.icon, x + 7, y + 14));
        }
        paging(page, list.size(), capacity, p -> {
            page = p;
            rebuildWidgets();
        });
        // Back from a section returns to the top level; at the top level the button closes the
        // screen.
        footer(section.isEmpty() ? "Close" : "Back", () -> {
            if (section.isEmpty()) {
                onClose();
            } else {
                navigate("", "");
            }
        });
    }

    /**
     * Shows one labelled row per group of the category, each with buttons for its variants. Rows
     * listed in the category config come first even if no offer uses them, and offers then add
     * their row and variant in offer order. A row with no variants has no offers, so it gets a
     * single All button that opens an empty grid.
     */
    private void groups() {
        LinkedHashMap<String, LinkedHashSet<String>> byRow = new LinkedHashMap<>();
        ShopConfig.Category cat = config().category(section, category);
        if (cat != null) {
            for (String name : cat.groups) {
                byRow.put(name, new LinkedHashSet<>());
            }
        }
        for (ShopConfig.Offer offer : offers()) {
            ShopCatalog.Group g = ShopCatalog.group(offer);
            byRow.computeIfAbsent(g.row(), k -> new LinkedHashSet<>()).add(g.variant());
        }
        for (LinkedHashSet<String> choices : byRow.values()) {
            if (choices.isEmpty()) {
                choices.add("All");
            }
        }
        ArrayList<String> rowNames = new ArrayList<>(byRow.keySet());
        // Variant columns are at least 68 pixels wide with 4-pixel gaps, never fewer than two; a
        // 300-pixel panel gives 280 / 68 = 4 columns of (280 - 12) / 4 = 67 pixels.
        int columns = Math.max(2, (panelWidth - 20) / 68);
        int cellWidth = (panelWidth - 20 - (columns - 1) * 4) / columns;
        // Each row takes 40 pixels. rowPage is only capped at the last page here; it cannot drop
        // below zero because Rows < is disabled on the first page.
        int visibleRows = Math.max(1, (panelHeight - 100) / 40);
        rowPage = Math.min(rowPage, Math.max(0, (rowNames.size() - 1) / visibleRows));
        // A single page index serves every row, shifting all rows' variant buttons together, and
        // the page count comes from the row with the most variants.
        int maxVariants = byRow.values().stream().mapToInt(Set::size).max().orElse(0);
        page = Math.max(0, Math.min(page, Math.max(0, (maxVariants - 1) / columns)));

        for (int r = 0; r < visibleRows && r + rowPage * visibleRows < rowNames.size(); r++) {
            String name = rowNames.get(r + rowPage * visibleRows);
            List<String> variants = ShopCatalog.variants(category, byRow.get(name));
            int y = top + 43 + r * 40;
            // The row's icon is the item of its first matching offer in offer order; a row with no
            // offer shows a chest.
            ShopConfig.Offer first = offers().stream().filter(o -> ShopCatalog.group(o).row().equals(name)).findFirst().orElse(null);
            icons.add(new Icon(first == null ? "minecraft:chest" : first.item, left + 10, y));
            labels.add(new Label(name, left + 31, y + 4, panelWidth - 44));
            for (int col = 0; col < columns && page * columns + col < variants.size(); col++) {
                String choice = variants.get(page * columns + col);
                // Choosing a variant opens its item grid on the first page.
                button(choice, left + 10 + col * (cellWidth + 4), y + 17, cellWidth, () -> {
                    group = name;
                    variant = choice;
                    page = 0;
                    rebuildWidgets();
                });
            }
        }
        paging(page, maxVariants, columns, p -> {
            page = p;
            rebuildWidgets();
        });
        // Row paging buttons appear only when the rows overflow one page, and each is disabled at
        // its end.
        if (rowNames.size() > visibleRows) {
            button("Rows <", left + 154, top + panelHeight - 53, 62, () -> {
                rowPage--;
                rebuildWidgets();
            }).active = rowPage > 0;
            button("Rows >", left + 220, top + panelHeight - 53, 62, () -> {
                rowPage++;
                rebuildWidgets();
            }).active = (rowPage + 1) * visibleRows < rowNames.size();
        }
        // Back leaves the category but stays in the section.
        footer("Back", () -> navigate(section, ""));
    }

    /**
     * Tiles for the offers whose group row and variant match the chosen ones.
     */
    private void itemGrid() {
        List<ShopConfig.Offer> entries = offers().stream()
                .filter(o -> {
                    ShopCatalog.Group g = ShopCatalog.group(o);
                    return g.row().equals(group) && g.variant().equals(variant);
                })
                .toList();
        // Tiles are at least 94 pixels wide with 6-pixel gaps and take 56 pixels per row; a
        // 300-pixel panel gives 2 columns of (280 - 6) / 2 = 137 pixels.
        int columns = Math.max(2, (panelWidth - 20) / 94);
        int cw = (panelWidth - 20 - (columns - 1) * 6) / columns;
        int gridRows = Math.max(1, (panelHeight - 102) / 56);
        int capacity = columns * gridRows;
        page = Math.max(0, Math.min(page, Math.max(0, (entries.size() - 1) / capacity)));
        for (int i = 0; i < capacity && page * capacity + i < entries.size(); i++) {
            ShopConfig.Offer o = entries.get(page * capacity + i);
            int x = left + 10 + (i % columns) * (cw + 6);
            int y = top + 46 + (i / columns) * 56;
            // Picking a tile opens the offer's details with the quantity reset to 1.
            net.minecraft.client.gui.components.Button b = tileButton(itemName(o.item) + " ×" + o.count, x, y, cw, 50, () -> {
                selected = o.id;
                kind = "item";
                quantity = 1;
                rebuildWidgets();
            });
            // A negative buy or sell price marks that side as off.
            b.setTooltip(net.minecraft.client.gui.components.Tooltip.create(net.minecraft.network.chat.Component.literal(itemName(o.item) + " ×" + o.count + " | Buy: " + (o.buy < 0 ? "off" : o.buy) + " | Sell: " + (o.sell < 0 ? "off" : o.sell) + " Bronze")));
            icons.add(new Icon(o.item, x + (cw - 16) / 2, y + 4));
            labels.add(new Label(itemName(o.item), x + 4, y + 24, cw - 8));
            // The price label prefers the buy price, falls back to the sell price, and reads
            // Unavailable when both are negative.
            labels.add(new Label(o.buy >= 0 ? o.buy + " SPC" : o.sell >= 0 ? "Sell " + o.sell + " SPC" : "Unavailable", x + 4, y + 36, cw - 8));
        }
        paging(page, entries.size(), capacity, p -> {
            page = p;
            rebuildWidgets();
        });
        // Back returns to the group rows of the same category.
        footer("Back", () -> {
            group = "";
            variant = "";
            page = 0;
            rebuildWidgets();
        });
    }

    /**
     * Builds the detail controls as a small state machine on confirm. Items go from a buy or sell
     * choice to one confirm button that sends that action. Abilities go from a duration choice to
     * a review step and then a pay step that sends ability. Each Cancel clears confirm, and a
     * selection whose config entry is gone returns to the top level.
     */
    private void details() {
        if (confirm.equals("ability_final")) {
            ShopConfig.Ability a = config().ability(selected);
            if (a == null) {
                navigate("", "");
                return;
            }
            // Pay stays disabled while pending or while the balance is below the plan price for
            // the chosen hours.
            button("Pay " + a.planPrice(quantity) + " Bronze", left + 10, top + panelHeight - 27, 150, () -> send("ability", selected)).active = !pending && ShopClient.view.coins >= a.planPrice(quantity);
            footer("Cancel", () -> {
                confirm = "";
                rebuildWidgets();
            });
            return;
        }
        if (confirm.equals("ability")) {
            button("Review purchase", left + 10, top + panelHeight - 80, panelWidth - 20, () -> {
                confirm = "ability_final";
                rebuildWidgets();
            });
            footer("Cancel", () -> {
                confirm = "";
                rebuildWidgets();
            });
            return;
        }
        if (!confirm.isEmpty()) {
            // Sends confirm itself, buy or sell, as the action together with the current quantity.
            button("Confirm purchase / sale", left + 10, top + panelHeight - 80, panelWidth - 20, () -> send(confirm, selected)).active = !pending;
            footer("Cancel", () -> {
                confirm = "";
                rebuildWidgets();
            });
            return;
        }
        if (kind.equals("ability")) {
            ShopConfig.Ability a = config().ability(selected);
            if (a == null) {
                navigate("", "");
                return;
            }
            // Plan durations in hours; 0 stands for the permanent plan and is labelled Forever,
            // and a negative plan price disables that button.
            int[] hours = {1, 3, 6, 0};
            for (int i = 0; i < hours.length; i++) {
                int h = hours[i];
                long price = a.planPrice(h);
                // Four buttons laid out two by two, with rows 24 pixels apart.
                button((h == 0 ? "Forever" : h + " hour" + (h > 1 ? "s" : "")) + " • " + (price < 0 ? "disabled" : price + " SPC"),
                        left + 10 + (i % 2) * ((panelWidth - 20) / 2 + 2), top + panelHeight - 106 + (i / 2) * 24, (panelWidth - 24) / 2, () -> {
                    quantity = h;
                    confirm = "ability";
                    rebuildWidgets();
                }).active = !pending && price >= 0;
            }
        } else {
            ShopConfig.Offer o = config().offer(selected);
            if (o == null) {
                navigate("", "");
                return;
            }
            // Quantity steps keep it within 1 to 64.
            button("−", left + 10, top + panelHeight - 106, 28, () -> {
                quantity = Math.max(1, quantity - 1);
                rebuildWidgets();
            });
            button("+", left + 42, top + panelHeight - 106, 28, () -> {
                quantity = Math.min(64, quantity + 1);
                rebuildWidgets();
            });
            // The shown totals are price times quantity, floored at zero so a disabled side reads
            // 0; buy 5 at quantity 3 shows Buy: 15.
            button("Buy: " + Math.max(0L, o.buy * quantity), left + 10, top + panelHeight - 80, (panelWidth - 25) / 2, () -> {
                confirm = "buy";
                rebuildWidgets();
            }).active = o.buy >= 0 && !pending;
            button("Sell: " + Math.max(0L, o.sell * quantity), left + 15 + (panelWidth - 25) / 2, top + panelHeight - 80, (panelWidth - 25) / 2, () -> {
                confirm = "sell";
                rebuildWidgets();
            }).active = o.sell >= 0 && !pending;
        }
        // Back clears only the selection, returning to the view that opened it.
        footer("Back", () -> {
            selected = "";
            rebuildWidgets();
        });
    }

    /**
     * Only one request is in flight at a time, so calls while pending are dropped. The current
     * token is stored so update can spot the reply, and the tick counter restarts for the timeout.
     */
    private void send(String action, String id) {
        if (pending) {
            return;
        }
        pending = true;
        sentAction = action;
        note = "Processing…";
        pendingTicks = 0;
        sentToken = ShopClient.view.token;
        ShopClient.send(action, id, quantity, "shop", "");
        rebuildWidgets();
    }

    @Override
    protected void renderNote(GuiGraphicsExtractor g) {
        if (!receipt) {
            // The note is hidden on the receipt, which shows the message itself.
            line(g, note, left + 10, top + panelHeight - 21, panelWidth - 110, 0xFFFFC780);
        }
    }

    @Override
    public void tick() {
        // After 100 ticks with no token change the wait ends and the controls enable again. A
        // later reply no longer produces a receipt because pending is already false.
        if (pending && ++pendingTicks > 100) {
            pending = false;
            note = "No response. Reopen /shop before retrying.";
            rebuildWidgets();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        super.extractRenderState(g, mx, my, delta);
        ShopNetwork.View view = ShopClient.view;
        if (view == null || view.config == null) {
            return;
        }

        if (receipt) {
            // Colours and heading depend on the reply wording checked in update.
            int color = receiptSuccess ? 0xFF91E7AB : 0xFFFFC780;
            g.fill(left + 10, top + 42, left + panelWidth - 10, top + 66, receiptSuccess ? 0xFF203C30 : 0xFF3D3025);
            line(g, receiptSuccess
                    ? sentAction.equals("sell") ? "SALE COMPLETE" : "PURCHASE COMPLETE"
                    : "TRANSACTION NOT COMPLETED", left + 22, top + 50, panelWidth - 44, color);
            // At most three wrapped lines of the server message are shown.
            List<net.minecraft.util.FormattedCharSequence> receiptLines = font.split(net.minecraft.network.chat.Component.literal(receiptMessage), panelWidth - 44);
            for (int i = 0; i < Math.min(3, receiptLines.size()); i++) {
                g.text(font, receiptLines.get(i), left + 22, top + 76 + i * 10, 0xFFF1EEE3);
            }
            line(g, "Balance: " + view.coins + " Bronze", left + 22, top + panelHeight - 49, panelWidth - 44, 0xFFF3D589);
            return;
        }

        // The header names the section while no category is open, otherwise category / group /
        // variant.
        String location = category.isEmpty()
                ? config().sections.stream().filter(s -> s.id.equals(section)).map(s -> s.name).findFirst().orElse("")
                : category + (group.isEmpty() ? "" : " / " + group + " / " + variant);
        line(g, view.coins + " Bronze" + (location.isEmpty() ? "" : " / " + location), left + 10, top + 31, panelWidth - 20, 0xFFBBD9CC);

        for (Icon i : icons) {
            if (SpShop.validItem(i.item)) {
                g.item(new net.minecraft.world.item.ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(i.item))), i.x, i.y);
            }
        }
        for (Label l : labels) {
            line(g, l.text, l.x, l.y, l.width, 0xFFF3D589);
        }

        if (selected.isEmpty()) {
            return;
        }
        String name;
        String icon;
        String desc;
        String cost;
        if (kind.equals("ability")) {
            ShopConfig.Ability a = config().ability(selected);
            if (a == null) {
                return;
            }
            name = a.name;
            icon = a.icon;
            desc = a.description;
            // Before a duration is chosen the line says whether time counts only while online;
            // afterwards it shows the plan price and hours, with 0 shown as Forever.
            cost = confirm.isEmpty()
                    ? "Choose duration • " + (a.onlineOnly ? "online time" : "real time")
                    : a.planPrice(quantity) + " Bronze • " + (quantity == 0 ? "Forever" : quantity + " hours");
        } else {
            ShopConfig.Offer o = config().offer(selected);
            if (o == null) {
                return;
            }
            icon = o.item;
            name = itemName(icon);
            desc = "Plain items only when selling. Review before confirming.";
            // Totals scale with quantity; count 16 at quantity 2 gives 32 items, and disabled
            // sides are named as such.
            cost = (o.count * quantity) + " items • Buy " + (o.buy < 0 ? "disabled" : o.buy * quantity)
                    + " / Sell " + (o.sell < 0 ? "disabled" : o.sell * quantity) + " Bronze";
        }
        if (SpShop.validItem(icon)) {
            g.item(new net.minecraft.world.item.ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(icon))), left + 12, top + 49);
        }
        line(g, name, left + 35, top + 52, panelWidth - 45, 0xFFF3D589);
        line(g, cost, left + 10, top + 73, panelWidth - 20, 0xFFDDDDDD);
        List<net.minecraft.util.FormattedCharSequence> lines = font.split(net.minecraft.network.chat.Component.literal(desc), panelWidth - 20);
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            g.text(font, lines.get(i), left + 10, top + 88 + i * 10, 0xFFAAAEB9);
        }

        // The final step previews the balance after paying; the ability lookup is non-null here
        // because the same lookup returned early above otherwise.
        if (confirm.equals("ability_final")) {
            line(g, "Confirm payment • " + (quantity == 0 ? "PERMANENT" : quantity + " hour" + (quantity == 1 ? "" : "s")), left + 10, top + 118, panelWidth - 20, 0xFFFFD875);
            line(g, view.coins < config().ability(selected).planPrice(quantity)
                            ? "Not enough Bronze"
                            : "After purchase: " + (view.coins - config().ability(selected).planPrice(quantity)) + " Bronze",
                    left + 10, top + 134, panelWidth - 20, 0xFFBBD9CC);
            line(g, "Pay completes the purchase. Cancel costs nothing.", left + 10, top + 150, panelWidth - 20, 0xFFAAAEB9);
        } else if (!confirm.isEmpty()) {
            line(g, "Review your selection before continuing.", left + 10, top + 112, panelWidth - 20, 0xFFFFD875);
        }
    }
}
