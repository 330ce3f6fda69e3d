/*
 * Shows a two-tab ability shop: either the enabled abilities from the shop config, or the
 * abilities already granted to the player in the client view. Every tab, page, selection, plan or
 * confirm change updates fields and then calls rebuildWidgets, which runs init again to lay out
 * and recreate the buttons from the current state. extractRenderState draws frames, the buttons
 * and the detail text from that same state. A purchase takes two clicks (Review, then Confirm).
 * While a request is pending, every button is inactive and closing is ignored until update(true)
 * or the five-second timeout in tick clears it.
 */
package dev.ralvifen.spshop.client;

import dev.ralvifen.spcore.api.economy.Currency;
import dev.ralvifen.spcore.client.CurrencyDisplay;
import dev.ralvifen.spshop.ShopConfig;
import dev.ralvifen.spshop.ShopNetwork;
import dev.ralvifen.spshop.SpShop;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public final class AbilitiesScreen extends ShopUi {
    /**
     * True lists the player's granted abilities ("My Abilities"); false lists the purchasable
     * catalog.
     */
    private boolean owned;
    /**
     * Set by send; cleared only by update(true) or the timeout in tick.
     */
    private boolean pending;
    /**
     * Second step of a purchase; it is reset whenever the selection, plan, page or tab changes.
     */
    private boolean confirm;
    private String selected = "";
    private String token = "";
    private String message = "";
    private int page;
    /**
     * Chosen plan length; 0 is the "Forever" plan, the others are 1, 3 or 6 hours.
     */
    private int hours = 1;
    private int nav;
    private int listX;
    private int listW;
    private int detailX;
    private int detailW;
    /**
     * Number of 32-pixel list rows that fit on one page, computed in init.
     */
    private int capacity;
    /**
     * System.nanoTime of the last send, used by tick to measure the timeout.
     */
    private long requested;

    public AbilitiesScreen(boolean owned) {
        super("SHOP \u2022 ABILITIES");
        this.owned = owned;
    }

    private ShopConfig config() {
        return ShopClient.view.config;
    }

    /**
     * Linear search for the first granted skill whose type equals id; returns null when none
     * matches, including for an empty id.
     */
    private ShopNetwork.HudAbility grant(String id) {
        return ShopClient.view.skills.stream()
                .filter(a -> a.type.equals(id))
                .findFirst()
                .orElse(null);
    }

    /**
     * Evaluated again on every init and render, so the list follows the latest view; catalog
     * entries with enabled false are dropped.
     */
    private List<String> entries() {
        return owned
                ? ShopClient.view.skills.stream().map(a -> a.type).toList()
                : config().abilities.stream()
                        .filter(a -> a.enabled)
                        .map(a -> a.type)
                        .toList();
    }

    /**
     * Falls back from the config name to the granted skill's name to the raw id, so a granted
     * ability that is missing from the config still gets a label.
     */
    private String name(String id) {
        ShopConfig.Ability a = config().ability(id);
        ShopNetwork.HudAbility g = grant(id);
        return a != null ? a.name : g != null ? g.name : id;
    }

    /**
     * Same fallback order as name, ending at a book item when neither source knows the id.
     */
    private String icon(String id) {
        ShopConfig.Ability a = config().ability(id);
        ShopNetwork.HudAbility g = grant(id);
        return a != null
                ? a.icon
                : g != null ? g.icon : "minecraft:book";
    }

    /**
     * A full update ends a waiting request and shows the server's message; any update rebuilds, so
     * button states follow the new coins and skills.
     */
    public void update(boolean full) {
        if (full && pending) {
            pending = false;
            confirm = false;
            message = ShopClient.view.message;
        }
        rebuildWidgets();
    }

    @Override
    public void tick() {
        // Stop waiting for the server after five seconds.
        if (pending && System.nanoTime() - requested > 5_000_000_000L) {
            // The outcome is unknown after a timeout, so only the state is unlocked and the player
            // is told to reopen.
            pending = false;
            confirm = false;
            message = "No response. Reopen this menu before retrying.";
            rebuildWidgets();
        }
    }

    /**
     * The guard stops a second request while one is waiting; hours goes with every action,
     * including "toggle".
     */
    private void send(String action) {
        if (pending) return;
        pending = true;
        token = ShopClient.view.token;
        requested = System.nanoTime();
        ShopClient.send(action, selected, hours, "shop", "");
        rebuildWidgets();
    }

    /**
     * Clearing the selection makes init pick the first entry of the new tab's list.
     */
    private void tab(boolean mine) {
        owned = mine;
        page = 0;
        selected = "";
        confirm = false;
        message = "";
        rebuildWidgets();
    }

    @Override
    protected void init() {
        // The panel is capped at 800x424 and keeps 6 pixels of margin on each side; for example, a
        // width of 500 gives panelWidth 488 and left 6.
        panelWidth = Math.min(800, width - 12);
        panelHeight = Math.min(424, height - 12);
        left = (width - panelWidth) / 2;
        top = (height - panelHeight) / 2;
        // With panelWidth 800: nav 160, listX left+174, listW (800-160-30)/2 = 305, detailX
        // left+487, detailW 305.
        nav = Math.max(78, panelWidth / 5);
        listX = left + nav + 14;
        listW = (panelWidth - nav - 30) / 2;
        detailX = listX + listW + 8;
        detailW = left + panelWidth - 8 - detailX;
        // 115 pixels are reserved for the header and footer; the minimum of 1 keeps the later
        // divisions by capacity safe. For example, panelHeight 424 gives 309/32 = 9 rows.
        capacity = Math.max(1, (panelHeight - 115) / 32);

        button("Items", left + 8, top + 40, nav - 4, () ->
                        minecraft.gui.setScreen(new ShopScreen()))
                .active = !pending;
        // Each tab button is inactive while its own tab is shown.
        button(
                        "Abilities",
                        left + 8,
                        top + 66,
                        nav - 4,
                        () -> tab(false))
                .active = !pending && owned;
        button(
                        "My Abilities",
                        left + 8,
                        top + 92,
                        nav - 4,
                        () -> tab(true))
                .active = !pending && !owned;
        // Only admins get this button; it runs the shopedit command rather than opening a screen.
        if (ShopClient.view.admin) {
            button(
                            "Edit shop",
                            left + 8,
                            top + 124,
                            nav - 4,
                            () -> minecraft.player.connection.sendCommand("shopedit"))
                    .active = !pending;
        }

        List<String> all = entries();
        // Clamps to the last page, which is (size-1)/capacity; for example, 20 entries with
        // capacity 9 allow pages 0 to 2. An empty list stays on page 0.
        page = Math.clamp(page, 0, Math.max(0, (all.size() - 1) / capacity));
        // A selection that is empty or no longer listed falls back to the first entry of the
        // current page.
        if (!all.contains(selected)) {
            selected = all.isEmpty() ? "" : all.get(page * capacity);
            confirm = false;
        }
        // Lays out at most capacity rows starting at index page*capacity; each row is 28 pixels
        // tall on a 32-pixel pitch.
        for (int i = 0;
                i < capacity && page * capacity + i < all.size();
                i++) {
            String id = all.get(page * capacity + i);
            button(
                            name(id),
                            listX + 3,
                            top + 60 + i * 32,
                            listW - 6,
                            28,
                            () -> {
                                selected = id;
                                confirm = false;
                                message = "";
                                rebuildWidgets();
                            })
                    .active = !pending;
        }
        button(
                        "<",
                        listX,
                        top + panelHeight - 48,
                        24,
                        () -> {
                            // Clearing the selection here makes init select the first entry of the
                            // new page.
                            page--;
                            selected = "";
                            confirm = false;
                            rebuildWidgets();
                        })
                .active = !pending && page > 0;
        // Active only while a later page holds entries; for example, with page 1, capacity 9 and
        // 20 entries, 18 < 20, so the button is active.
        button(
                        ">",
                        listX + listW - 24,
                        top + panelHeight - 48,
                        24,
                        () -> {
                            page++;
                            selected = "";
                            confirm = false;
                            rebuildWidgets();
                        })
                .active = !pending && (page + 1) * capacity < all.size();

        ShopConfig.Ability a = config().ability(selected);
        ShopNetwork.HudAbility g = grant(selected);
        // Top of the 2x2 plan grid; the Cancel button sits 24 pixels above it.
        int y = top + panelHeight - 112;
        if (!selected.isEmpty()) {
            // The owned tab offers only enable or disable, and the button is inactive when no
            // grant matches the selection.
            if (owned) {
                button(
                                g != null && g.active
                                        ? "Disable ability"
                                        : "Enable ability",
                                detailX + 5,
                                top + panelHeight - 42,
                                detailW - 10,
                                () -> send("toggle"))
                        .active = !pending && g != null;
            } else if (a != null) {
                // i%2 picks the column and i/2 the row of the 2x2 grid; a plan with a negative
                // price is inactive, and every plan is locked during confirm so the reviewed plan
                // cannot change.
                int[] plans = {1, 3, 6, 0};
                for (int i = 0; i < 4; i++) {
                    int h = plans[i];
                    long price = a.planPrice(h);
                    button(
                                    h == 0
                                            ? "Forever"
                                            : h
                                                    + " hour"
                                                    + (h == 1 ? "" : "s"),
                                    detailX + 5
                                            + (i % 2) * (((detailW - 12) / 2) + 2),
                                    y + (i / 2) * 24,
                                    (detailW - 12) / 2,
                                    () -> {
                                        hours = h;
                                        confirm = false;
                                        message = "";
                                        rebuildWidgets();
                                    })
                            .active = !pending && !confirm && price >= 0;
                }
                // Review and Confirm need a non-negative price that the player's coins cover.
                long price = a.planPrice(hours);
                button(
                                confirm
                                        ? "Confirm purchase"
                                        : "Review purchase",
                                detailX + 5,
                                top + panelHeight - 42,
                                detailW - 10,
                                () -> {
                                    // The first click only arms confirm; the second click sends
                                    // the "ability" request.
                                    if (confirm) send("ability");
                                    else {
                                        confirm = true;
                                        rebuildWidgets();
                                    }
                                })
                        .active = !pending
                                && price >= 0
                                && ShopClient.view.coins >= price;
                // Cancel appears only in the confirm step and just disarms it.
                if (confirm) {
                    button(
                                    "Cancel",
                                    detailX + 5,
                                    y - 24,
                                    detailW - 10,
                                    () -> {
                                        confirm = false;
                                        rebuildWidgets();
                                    })
                            .active = !pending;
                }
            }
        }
        // While pending, this button is inactive and onClose also refuses to leave.
        button("X", left + panelWidth - 28, top + 5, 20, this::onClose)
                .active = !pending;
    }

    /**
     * Three nested fills: a 1-pixel outer border, a dark inset, then the given color inset by 3
     * pixels.
     */
    private void frame(
            GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + h, 0xff8a6c3c);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xff100e0b);
        g.fill(x + 3, y + 3, x + w - 3, y + h - 3, color);
    }

    @Override
    public void extractRenderState(
            GuiGraphicsExtractor g, int mx, int my, float dt) {
        // Draw order matters: frames first, then widgets, then text, so the text sits on top.
        frame(g, left - 2, top - 2, panelWidth + 4, panelHeight + 4, 0xff1c1812);
        frame(g, left + 4, top + 4, panelWidth - 8, 27, 0xff302419);
        g.centeredText(font, title, width / 2, top + 14, 0xffffdc8f);

        frame(g, left + 5, top + 33, nav + 3, panelHeight - 40, 0xff201c15);
        frame(g, listX, top + 33, listW, panelHeight - 40, 0xff171610);
        frame(g, detailX, top + 33, detailW, panelHeight - 40, 0xff201c15);

        // Draws each child that is a widget; other event listeners have nothing to draw.
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget) {
                widget.extractRenderState(g, mx, my, dt);
            }
        }

        line(g, owned ? "MY ABILITIES" : "ABILITIES", listX + 7, top + 42,
                listW - 14, 0xffffdc8f);
        List<String> all = entries();
        if (all.isEmpty()) {
            line(
                    g,
                    owned
                            ? "No owned abilities"
                            : "No abilities available",
                    listX + 7,
                    top + 65,
                    listW - 14,
                    0xffc5b390);
        }
        // The page count is a ceiling division with a minimum of 1; for example, 20 entries with
        // capacity 9 give 28/9 = 3, shown as "1 / 3", and an empty list shows "1 / 1".
        line(
                g,
                (page + 1)
                        + " / "
                        + Math.max(1, (all.size() + capacity - 1) / capacity),
                listX + 30,
                top + panelHeight - 42,
                listW - 60,
                0xffc5b390);
        CurrencyDisplay.draw(
                g,
                left + 12,
                top + panelHeight - 29,
                nav - 12,
                mx,
                my);

        ShopConfig.Ability a = config().ability(selected);
        ShopNetwork.HudAbility skill = grant(selected);
        if (!selected.isEmpty()) {
            // The icon string is parsed and looked up only after validItem accepts it.
            if (SpShop.validItem(icon(selected))) {
                g.item(
                        new ItemStack(
                                BuiltInRegistries.ITEM.getValue(
                                        Identifier.parse(icon(selected)))),
                        detailX + 8,
                        top + 44);
            }
            line(g, name(selected), detailX + 29, top + 48, detailW - 36,
                    0xffffd278);
            // Clips the description and plan text to end 140 pixels above the panel bottom so it
            // cannot draw over the buttons; the max keeps the region at least 1 pixel tall on
            // short panels.
            g.enableScissor(
                    detailX + 5,
                    top + 68,
                    detailX + detailW - 5,
                    Math.max(top + 69, top + panelHeight - 140));
            int y = top + 70;
            // Wraps to the detail width (at least 20 pixels) at 11 pixels per line; a granted
            // ability missing from the config shows a generic text.
            for (FormattedCharSequence line : font.split(
                    Component.literal(
                            a != null
                                    ? a.description
                                    : "Owned ability"),
                    Math.max(20, detailW - 16))) {
                g.text(font, line, detailX + 8, y, 0xffc5b390);
                y += 11;
            }
            y += 8;
            // Status and remaining time appear on either tab whenever a grant exists for the
            // selection.
            if (skill != null) {
                line(
                        g,
                        "Status: "
                                + (skill.active
                                        ? "Enabled"
                                        : "Disabled"),
                        detailX + 8,
                        y,
                        detailW - 16,
                        0xffa8ca91);
                y += 13;
                line(
                        g,
                        "Remaining: "
                                + ShopClient.duration(skill.seconds),
                        detailX + 8,
                        y,
                        detailW - 16,
                        0xffc5b390);
                y += 13;
            }
            // Duration mode, plan and price are shown only on the catalog tab.
            if (!owned && a != null) {
                line(
                        g,
                        a.onlineOnly
                                ? "Duration counts online time"
                                : "Duration counts real time",
                        detailX + 8,
                        y,
                        detailW - 16,
                        0xffc5b390);
                y += 14;
                line(
                        g,
                        "Plan: "
                                + (hours == 0
                                        ? "Forever"
                                        : hours + " hour(s)"),
                        detailX + 8,
                        y,
                        detailW - 16,
                        0xffe4c17d);
                y += 14;
                // A negative price is shown as unavailable instead of being formatted.
                long cost = a.planPrice(hours);
                for (FormattedCharSequence line : font.split(
                        Component.literal(
                                cost < 0
                                        ? "Plan unavailable"
                                        : Currency.format(cost)),
                        Math.max(20, detailW - 16))) {
                    g.text(font, line, detailX + 8, y, 0xffffdc8f);
                    y += 11;
                }
            }
            g.disableScissor();
        }
        // Priority: waiting, then a server or timeout message, then the confirm hint, then the
        // lack of funds, otherwise blank; a negative price never triggers "Not enough money".
        String status = pending
                ? "Waiting for server\u2026"
                : !message.isEmpty()
                        ? message
                        : confirm
                                ? "Confirm to pay. Cancel costs nothing."
                                : !owned && a != null && a.planPrice(hours) > ShopClient.view.coins
                                ? "Not enough money."
                                : "";
        line(
                g,
                status,
                detailX + 5,
                top + panelHeight - 59,
                detailW - 10,
                0xffe5bd83);
    }

    @Override
    public void onClose() {
        // Returns to the item shop rather than closing all screens, and does nothing while a
        // request is pending.
        if (!pending) minecraft.gui.setScreen(new ShopScreen());
    }
}
