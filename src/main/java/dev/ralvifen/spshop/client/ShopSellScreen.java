/*
 * A client screen for selling inventory items to a shop, driven by the server state held in
 * `ShopClient.view`. Each quote in that view is decoded into an `ItemStack` for the grid. Clicking
 * a grid slot puts a whole-pack amount of it into a basket keyed by slot, and the +/- controls
 * change that amount one pack at a time. `update` is meant to run whenever a new view arrives: it
 * notices replies, drops basket entries the new quotes no longer support, decodes the stacks again
 * and rebuilds every widget through `init`. While a sale or refresh request is pending, almost
 * every control is disabled until the view token changes or a three-second timeout passes.
 */
package dev.ralvifen.spshop.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import dev.ralvifen.spcore.api.economy.Currency;
import dev.ralvifen.spcore.client.CurrencyDisplay;
import dev.ralvifen.spshop.SellBasket;
import dev.ralvifen.spshop.ShopNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public final class ShopSellScreen extends Screen {
    /**
     * The `TreeMap` keeps slots in ascending order, so basket pages and the fallback selection
     * follow slot number.
     */
    private final Map<Integer, Pick> basket = new TreeMap<>();
    /**
     * Decoded stacks, one per quote in `view.inventory`, at the same index.
     */
    private List<ItemStack> items = List.of();
    /**
     * Layout values that every `init` call computes again from the screen size; `rows` is how many
     * basket entries fit on one page, and `page` is the basket page being shown.
     */
    private int left, top, pw, ph, lw, cx, cw, sx, sw, bottom, by, cell, gridX, gridY, rows, page;
    private int selected = -1, ticks;
    /**
     * `pending` lasts from a send until a reply or the timeout; `rebuilding` stops the search
     * responder from reacting while `init` fills the box.
     */
    private boolean pending, selling, rebuilding;
    /**
     * `sentToken` holds the view token from send time, and a view with a different token counts as
     * the reply.
     */
    private String sentToken = "", message = "", search = "";
    private long requested;
    private EditBox searchBox;

    public ShopSellScreen() { super(Component.literal("Sell")); }
    public String statusMessage() { return message; }
    public boolean ready() { return !pending && ShopClient.view != null && ShopClient.view.allowed; }
    public int basketSize() { return basket.size(); }
    /**
     * The price is per pack, so only whole packs are paid: a price of 5 with a pack of 4 and a
     * quantity of 12 gives 12/4 = 3 packs, which is 15.
     */
    public long total() {
        long result = 0;
        for (Pick pick : basket.values()) result += pick.price * (pick.quantity / pick.pack);
        return result;
    }
    public int inventoryX() { return gridX; }
    public int inventoryY() { return gridY; }
    public int cellSize() { return cell; }
    /**
     * This returns null for a missing view or an out-of-range slot, such as a `selected` of -1.
     */
    private SellBasket.Quote quote(int slot) {
        ShopNetwork.View view = ShopClient.view;
        return view != null && view.inventory != null && slot >= 0 && slot < view.inventory.size()
                ? view.inventory.get(slot) : null;
    }

    /**
     * Each quote's stack is JSON text, parsed with the item codec against the level's registries;
     * `getOrThrow` throws if any stack fails to parse.
     */
    private void decode() {
        ShopNetwork.View view = ShopClient.view;
        if (view == null || view.inventory == null || minecraft.level == null) { items = List.of(); return; }
        ArrayList<ItemStack> list = new ArrayList<>();
        RegistryOps<JsonElement> ops = minecraft.level.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        for (SellBasket.Quote quote : view.inventory) {
            JsonElement json = JsonParser.parseString(quote.stack());
            list.add(ItemStack.OPTIONAL_CODEC.parse(ops, json).getOrThrow());
        }
        items = List.copyOf(list);
    }

    public void update() {
        ShopNetwork.View view = ShopClient.view;
        // Focus is recorded first because `rebuildWidgets` replaces the search box, and the new
        // box has to get focus back.
        if (view == null) return; boolean focus = this.searchBox != null && this.searchBox.isFocused();
        // The server's message is taken only for a sale reply or when it is not empty, and the
        // basket is emptied only when that message starts with "Sold ".
        if (pending && !view.token.equals(sentToken)) { pending = false;
            if (selling || !view.message.isEmpty()) message = view.message;
            if (selling && message.startsWith("Sold ")) basket.clear(); selling = false; }
        // Drop basket entries whose slot, stamp or price no longer match the server's quote.
        boolean changed = basket.entrySet().removeIf(entry -> { SellBasket.Quote quote = quote(entry.getKey());
            Pick pick = entry.getValue(); return quote == null || !quote.stamp().equals(pick.stamp)
                    || !quote.offer().equals(pick.offer) || quote.price() != pick.price
                    || quote.pack() != pick.pack || quote.count() < pick.quantity; });
        // This warning never overwrites a message that is already shown.
        if (changed && message.isEmpty()) message = "Inventory or prices changed. Review your basket.";
        decode(); rebuildWidgets(); if (focus) { setFocused(this.searchBox); this.searchBox.setFocused(true); }
    }

    private void send(boolean sale) {
        if (pending || ShopClient.view == null) return;
        // The current token is stored before the request goes out, so `update` can tell when the
        // reply has arrived; the rebuild then disables the controls while the request is pending.
        pending = true; selling = sale; sentToken = ShopClient.view.token; requested = System.nanoTime(); boolean focus = this.searchBox != null && this.searchBox.isFocused();
        // A sale sends one line per basket entry, made of slot, quantity and the stamp captured
        // when the item was added.
        if (sale) ShopClient.sellBasket(basket.entrySet().stream().map(entry -> new SellBasket.Line(
                entry.getKey(), entry.getValue().quantity, entry.getValue().stamp)).toList());
        else ShopClient.send("refresh", "", 1, "shop", ""); rebuildWidgets(); if (focus) { setFocused(this.searchBox); this.searchBox.setFocused(true); }
    }

    // Gives up on a request after three seconds; otherwise refreshes every 40 ticks.
    @Override public void tick() { ticks++; if (pending && System.nanoTime() - requested > 3_000_000_000L) { pending = false;
        // Once the timeout clears `pending`, a reply that arrives later no longer sets the message
        // or empties the basket in `update`.
        selling = false; message = "No response. Refresh before retrying."; rebuildWidgets(); }
        else if (!pending && ticks % 40 == 0) send(false); }

    /**
     * A snapshot of the quote taken when the slot was added; `update` compares its stamp, offer,
     * price and pack with each new quote.
     */
    private record Pick(int quantity, String stamp, String offer, int pack, long price) {}

    /**
     * Three nested fills draw the frame: a border that is gold when chosen, a dark inset of 1px,
     * then the fill colour inset by 3px.
     */
    private void frame(GuiGraphicsExtractor g, int x, int y, int w, int h, int fill, boolean chosen) {
        g.fill(x, y, x + w, y + h, chosen ? 0xFFE3BD66 : 0xFF8A6C3C); g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF100E0B);
        g.fill(x + 3, y + 3, x + w - 3, y + h - 3, fill);
    }
    // A label starting with "@" is only an identifier and is not drawn.
    private Button button(String label, int x, int y, int w, int h, boolean chosen, Runnable action) {
        boolean hidden = label.startsWith("@"); return addRenderableWidget(new Button(x, y, w, h,
                Component.literal(hidden ? label.substring(1) : label), b -> action.run(), s -> s.get()) {
            // The button is highlighted when chosen, or when it is active and hovered or focused;
            // its label is cut to the button width minus 6.
            @Override protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float dt) {
                frame(g, getX(), getY(), getWidth(), getHeight(), chosen ? 0xFF4D3E22 : 0xFF28231B,
                        chosen || (active && isHoveredOrFocused()));
                if (!hidden) g.centeredText(font, font.plainSubstrByWidth(getMessage().getString(),
                        getWidth() - 6), getX() + getWidth() / 2,
                        getY() + (getHeight() - 8) / 2, active ? 0xFFECD7A2 : 0xFF817966);
            }
        });
    }
    /**
     * This replaces any existing pick with the largest whole-pack amount: a count of 10 with a
     * pack of 4 gives 8, while a count of 3 with a pack of 4 gives 0 and nothing is added. The Max
     * button also uses it.
     */
    private void add(int slot) { if (pending) return; SellBasket.Quote quote = quote(slot); if (quote == null
            || quote.offer().isEmpty() || !quote.reason().isEmpty()) return; int amount = quote.count() / quote.pack() * quote.pack();
        if (amount <= 0) return; basket.put(slot, new Pick(amount, quote.stamp(), quote.offer(), quote.pack(), quote.price()));
        selected = slot; message = ""; rebuildWidgets(); }
    /**
     * The amount changes by whole packs. At zero or below the pick is removed, and a value above
     * the quote count is ignored but the widgets are rebuilt anyway.
     */
    private void adjust(int delta) { Pick pick = basket.get(selected); if (pick == null || pending) return;
        int amount = pick.quantity + delta * pick.pack; SellBasket.Quote quote = quote(selected);
        if (amount <= 0) basket.remove(selected); else if (quote != null && amount <= quote.count())
            basket.put(selected, new Pick(amount, pick.stamp, pick.offer, pick.pack, pick.price));
        rebuildWidgets(); }
    // Hotbar slots (0-8) are shown in the bottom row, below the main inventory.
    private int visual(int slot) { return slot < 9 ? slot + 27 : slot < 36 ? slot - 9 : slot; }
    /**
     * A case-insensitive substring match on the display name; an empty search matches every item.
     */
    private boolean matches(int i) { return search.isEmpty() || items.get(i).getHoverName().getString()
            .toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT)); }

    @Override protected void init() {
        // The panel is at most 800x424 and leaves a margin of at least 6px on each side of the
        // screen.
        pw = Math.min(800, width - 12); ph = Math.min(424, height - 12); left = (width - pw) / 2; top = (height - ph) / 2;
        lw = Math.max(119, pw * 24 / 100); sw = Math.max(142, pw * 29 / 100); cx = left + lw + 12; sx = left + pw - sw - 8;
        cw = sx - cx - 6; by = top + 79; bottom = top + ph - 65;
        // Basket rows are 25px high, clamped between 1 and 3: with `ph` 424 the sum is
        // (359-79-136)/25 = 5, which becomes 3. The cell size keeps 9 columns inside `cw` and 6
        // rows below `gridY`, within 10 to 26px.
        rows = Math.clamp((bottom - by - 136) / 25, 1, 3); gridY = by + 24 + rows * 25 + 19;
        cell = Math.max(10, Math.min(26, Math.min((cw - 12) / 9, (bottom - gridY - 5) / 6)));
        gridX = cx + (cw - cell * 9) / 2; decode(); button("X", left + pw - 28, top + 7, 20, 20, false, this::onClose).active = !pending;
        button("Buy", cx, top + 36, cw / 2 - 2, 21, false, () -> minecraft.gui.setScreen(new ShopScreen())).active = !pending;
        button("Sell", cx + cw / 2 + 2, top + 36, cw / 2 - 2, 21, true, () -> {}).active = false;
        rebuilding = true; searchBox = addRenderableWidget(new EditBox(font, cx, top + 60, cw, 17,
                Component.literal("Search inventory"))); searchBox.setMaxLength(64); searchBox.setValue(search);
        searchBox.setHint(Component.literal("Search your inventory..."));
        // The responder stores the search text and rebuilds so the grid's active flags follow the
        // filter, then focuses the new search box.
        searchBox.setResponder(value -> { if (!rebuilding) { search = value; rebuildWidgets();
            setFocused(searchBox); searchBox.setFocused(true); } });
        rebuilding = false;
        // `pages` is the ceiling of basket size divided by `rows`, at least 1: 7 entries with 3
        // rows gives 3 pages. `page` is clamped because removals can shrink the basket.
        int pages = Math.max(1, (basket.size() + rows - 1) / rows); page = Math.clamp(page, 0, pages - 1);
        List<Map.Entry<Integer, Pick>> shown = basket.entrySet().stream().skip((long) page * rows).limit(rows).toList();
        // When the selected slot has left the basket, selection moves to the lowest slot in it, or
        // to -1.
        if (!basket.containsKey(selected)) selected = basket.isEmpty() ? -1 : basket.keySet().iterator().next();
        button("<", cx + cw - 50, by + 2, 22, 17, false, () -> { page--; rebuildWidgets(); }).active = !pending && page > 0;
        button(">", cx + cw - 25, by + 2, 22, 17, false, () -> { page++; rebuildWidgets(); }).active = !pending && page + 1 < pages;
        for (int i = 0; i < shown.size(); i++) { int slot = shown.get(i).getKey(), y = by + 23 + i * 25;
            button("@basket:" + slot, cx + 3, y, cw - 30, 23, slot == selected, () -> { selected = slot; rebuildWidgets(); });
            button("X", cx + cw - 25, y, 22, 23, false, () -> { basket.remove(slot); rebuildWidgets(); }).active = !pending; }
        // A grid slot is clickable only while at least one full pack is left beyond what the
        // basket holds, the shop offers for it, there is no refusal reason, and it matches the
        // search.
        for (int i = 0; i < items.size(); i++) { final int slot = i; SellBasket.Quote quote = quote(i); Pick pick = basket.get(i);
            int remaining = quote.count() - (pick == null ? 0 : pick.quantity);
            var b = button("@slot:" + i, gridX + visual(i) % 9 * cell, gridY + visual(i) / 9 * cell, cell - 1, cell - 1, false, () -> add(slot));
            b.active = !pending && remaining >= quote.pack() && !quote.offer().isEmpty() && quote.reason().isEmpty() && matches(i);
            if (!items.get(i).isEmpty()) b.setTooltip(Tooltip.create(Component.literal(items.get(i).getHoverName().getString()
                    + "\n" + (quote.reason().isEmpty() ? Currency.format(quote.price()) + " per " + quote.pack()
                    + " item(s)\nClick to add available stack." : quote.reason())))); }
        int qx = cx + (cw - 126) / 2; button("-", qx, top + ph - 37, 22, 22, false, () -> adjust(-1)).active = !pending && basket.containsKey(selected);
        // The + button is enabled only when one more pack still fits within the slot's current
        // count.
        button("+", qx + 60, top + ph - 37, 22, 22, false, () -> adjust(1)).active = !pending && basket.containsKey(selected)
                && basket.get(selected).quantity + basket.get(selected).pack <= quote(selected).count();
        button("Max", qx + 86, top + ph - 37, 40, 22, false, () -> add(selected)).active = !pending && basket.containsKey(selected);
        button("Clear basket", sx, bottom - 29, sw, 22, false, () -> { basket.clear(); message = ""; rebuildWidgets(); }).active = !pending && !basket.isEmpty();
        button("Refresh", sx, bottom - 1, sw, 20, false, () -> send(false)).active = !pending;
        // `ready()` also requires the view to allow selling, which the other buttons do not check.
        button("Sell all", sx, top + ph - 37, sw, 22, true, () -> send(true)).active = ready() && !basket.isEmpty();
    }

    private void text(GuiGraphicsExtractor g, String value, int x, int y, int w, int color) {
        g.text(font, font.plainSubstrByWidth(value, Math.max(1, w)), x, y, color); }
    private int lines(GuiGraphicsExtractor g, String value, int x, int y, int w, int color) {
        for (FormattedCharSequence line : font.split(Component.literal(value), Math.max(15, w))) { g.text(font, line, x, y, color); y += 11; }
        return y; }
    private String compact(long n) { Currency.Amount s = Currency.split(n);
        // Zero gold and silver parts are left out; the bronze part is left out when it is zero and
        // the total is not, so an amount of 0 shows as "0b".
        return (s.gold() > 0 ? s.gold() + "g " : "") + (s.silver() > 0 ? s.silver() + "s " : "") + (s.bronze() <= 0 && n != 0 ? "" : s.bronze() + "b"); }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        frame(g, left - 2, top - 2, pw + 4, ph + 4, 0xFF1C1812, false); frame(g, left + 4, top + 4, pw - 8, 27, 0xFF302419, false);
        g.centeredText(font, "SHOP", width / 2, top + 14, 0xFFFFDC8F); frame(g, left + 6, top + 36, lw + 4, ph - 44, 0xFF201C15, false);
        frame(g, cx, by, cw, 24 + rows * 25, 0xFF171610, false); frame(g, sx, top + 36, sw, bottom - top - 40, 0xFF201C15, false);
        // The panel frames are drawn before the widgets and the text after them; without a view or
        // shop only the frames and widgets appear.
        super.extractRenderState(g, mx, my, dt); ShopNetwork.View view = ShopClient.view; if (view == null || view.shop == null) return;
        ItemStack portrait = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(view.shop.portrait)));
        g.item(portrait, left + lw / 2, top + 47); g.centeredText(font, font.plainSubstrByWidth(view.shop.name, lw - 12),
                left + 8 + lw / 2, top + 75, 0xFFFFD278); g.enableScissor(left + 10, top + 88, left + lw + 4, top + 126);
        lines(g, view.shop.greeting, left + 13, top + 91, lw - 12, 0xFFC5B390); g.disableScissor();
        g.enableScissor(left + 10, top + 133, left + lw + 4, top + ph - 53); lines(g, "Click items below to add them to your basket. Use +/- to adjust the selected amount.\n\nGrey items are not accepted. Your items stay in your inventory until Sell all is confirmed.",
                left + 13, top + 138, lw - 15, 0xFFBFB39C); g.disableScissor();
        text(g, "SALE BASKET (" + basket.size() + ")", cx + 6, by + 7, cw - 62, 0xFFD7BD86);
        if (basket.isEmpty()) text(g, "Choose items from your inventory below.", cx + 9, by + 32, cw - 18, 0xFFA99C84);
        int index = 0;
        // This is the same page slice `init` used, so each row's text lines up with its button at
        // by + 23 + index * 25.
        for (Map.Entry<Integer, Pick> entry : basket.entrySet().stream().skip((long) page * rows).limit(rows).toList()) {
            int y = by + 23 + index++ * 25; ItemStack stack = items.get(entry.getKey()); Pick pick = entry.getValue();
            g.item(stack, cx + 7, y + 3); text(g, stack.getHoverName().getString(), cx + 28, y + 4, Math.max(10, cw - 125), 0xFFE4D1AA);
            text(g, "x" + pick.quantity, cx + 28, y + 13, cw / 2 - 20, 0xFFBFB39C); text(g, compact(pick.price * (pick.quantity / pick.pack)), cx + cw - 88, y + 8, 58, 0xFFD9B760); }
        text(g, "YOUR INVENTORY / HOTBAR / BACKPACK", cx + 5, gridY - 13, cw - 10, 0xFFD7BD86);
        for (int i = 0; i < items.size(); i++) { ItemStack stack = items.get(i); SellBasket.Quote quote = quote(i);
            Pick pick = basket.get(i); int remaining = quote.count() - (pick == null ? 0 : pick.quantity);
            // A slot whose whole count is in the basket is not drawn, so it looks empty in the
            // grid.
            if (stack.isEmpty() || remaining <= 0) continue; int x = gridX + visual(i) % 9 * cell, y = gridY + visual(i) / 9 * cell;
            // The 16px item is scaled to fit the cell minus 3px, never above 1: a cell of 10 gives
            // 7/16.
            float scale = Math.min(1, (cell - 3) / 16F); g.pose().pushMatrix(); g.pose().translate(x + (cell - 16F * scale) / 2, y + 1);
            g.pose().scale(scale, scale); g.item(stack, 0, 0); g.pose().popMatrix();
            // Items that cannot be sold, or that the search filters out, get a translucent dark
            // overlay.
            if (quote.offer().isEmpty() || !quote.reason().isEmpty() || !matches(i)) g.fill(x + 1, y + 1, x + cell - 2, y + cell - 2, 0x990F0E0C);
            if (remaining > 1) g.text(font, Integer.toString(remaining), x + cell - 2 - font.width(Integer.toString(remaining)), y + cell - 10, 0xFFE8E0CB); }
        // The selected quantity is centred between the - button (ending at qx+22) and the + button
        // (starting at qx+60).
        int qx = cx + (cw - 126) / 2; g.centeredText(font, basket.containsKey(selected) ? Integer.toString(basket.get(selected).quantity) : "0", qx + 41, top + ph - 30, 0xFFECD7A2);
        g.centeredText(font, "SALE SUMMARY", sx + sw / 2, top + 46, 0xFFE4C17D); int yy = top + 71;
        // The bottom of the clip area stays at least one pixel below its top, even on short
        // panels.
        g.enableScissor(sx + 5, top + 67, sx + sw - 5, Math.max(top + 68, bottom - 125));
        if (basket.containsKey(selected)) { Pick pick = basket.get(selected); g.item(items.get(selected), sx + 10, yy);
            yy = lines(g, items.get(selected).getHoverName().getString(), sx + 32, yy + 3, sw - 42, 0xFFFFD278) + 10;
            yy = lines(g, "Quantity: " + pick.quantity, sx + 10, yy, sw - 20, 0xFFC5B390);
            yy = lines(g, "Price: " + Currency.format(pick.price) + " / " + pick.pack(), sx + 10, yy, sw - 20, 0xFFD9B760);
            lines(g, "Subtotal: " + Currency.format(pick.price * (pick.quantity / pick.pack)), sx + 10, yy + 5, sw - 20, 0xFFEAD194); }
        // The server or local message comes first, then a hint that depends on whether the basket
        // is empty; notes starting with "Sold " are drawn in green.
        g.disableScissor(); String note = !message.isEmpty() ? message : basket.isEmpty() ? "Select items below to build a sale."
                : "Review the basket, then confirm Sell all.";
        g.enableScissor(sx + 5, bottom - 121, sx + sw - 5, bottom - 68);
        lines(g, note, sx + 10, bottom - 119, sw - 20, message.startsWith("Sold ") ? 0xFF9BCC91 : 0xFFC5B390); g.disableScissor();
        lines(g, "You receive: " + Currency.format(total()), sx + 10, bottom - 62, sw - 20, 0xFFEAD194);
        CurrencyDisplay.draw(g, left + 13, top + ph - 37, lw - 12, mx, my);
    }
    /**
     * Closing is ignored while a request is pending; otherwise the server is sent a close action
     * first.
     */
    @Override public void onClose() { if (pending) return; if (ShopClient.view != null) ShopClient.send("close", "", 1, "shop", ""); super.onClose(); }
    @Override public boolean isPauseScreen() { return false; }
}
