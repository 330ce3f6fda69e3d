/*
 * Client shop screen that draws a three-column panel from the snapshot in ShopClient.view: shop
 * identity and categories, a paged offer list, and a detail column for quantity and purchase. Any
 * state change calls rebuildWidgets, so init recreates every button from scratch;
 * extractRenderState then paints text, icons and comparisons over those buttons, repeating init's
 * paging math so rows line up. Each request sets pending and records the view token, and update
 * clears pending once a view with a different token arrives. tick gives up after three seconds, or
 * polls "refresh" every 40 ticks while idle. Search, category, page, selection and quantity live
 * in fields, so they survive each rebuild.
 */
package dev.ralvifen.spshop.client;

import dev.ralvifen.spcore.api.economy.Currency;
import dev.ralvifen.spcore.client.CurrencyDisplay;
import dev.ralvifen.spshop.ShopConfig;
import dev.ralvifen.spshop.ShopDefinitions;
import dev.ralvifen.spshop.ShopItems;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.equipment.Equippable;

public final class ShopScreen extends Screen {
    /**
     * Geometry recomputed by init from the window size and read again by the renderer; rowStep is
     * the height of one offer row, gap included.
     */
    private int left, top, pw, ph, lw, cx, cw, sx, sw, by, bottom, rowStep;
    /**
     * quantity counts packs and is kept between 1 and 64 by the +, - and Max buttons; ticks only
     * drives the idle refresh poll.
     */
    private int page, categoryPage, quantity = 1, ticks;
    /**
     * selected holds an offer id, with "" meaning no selection; sentToken is the view token
     * captured when the last request went out.
     */
    private String category = "All", selected = "", search = "", sentToken = "", message = "";
    /**
     * rebuilding is set only while init seeds the search box, so its responder does not react to
     * that programmatic value.
     */
    private boolean sell, pending, rebuilding;
    private long requestTime;
    private EditBox searchBox;

    public ShopScreen() { super(Component.literal("Shop")); }
    /**
     * True only when no request is outstanding and the current server view grants access.
     */
    public boolean ready() { return !pending && ShopClient.view != null && ShopClient.view.allowed; }
    public String selected() { return selected; }

    /**
     * A view token that differs from the one captured at send means the server answered, so
     * pending ends and its message is shown. Focus is restored afterwards because rebuildWidgets
     * replaces the search box with a new instance.
     */
    public void update() {
        var v = ShopClient.view;
        if (v == null) return;
        boolean focus = searchBox != null && searchBox.isFocused();
        if (pending && !v.token.equals(sentToken)) { pending = false; message = v.message; }
        rebuildWidgets();
        if (focus) { setFocused(searchBox); searchBox.setFocused(true); }
    }

    private ShopConfig config() { return ShopClient.view == null ? null : ShopClient.view.config; }

    /**
     * Keeps enabled offers whose category is visible or not defined in config, that have a
     * non-negative price for the current mode, and that match the chosen category. The search is
     * case-insensitive on the display name; for the item id, only the query is lowercased.
     */
    private List<ShopConfig.Offer> filtered() {
        if (config() == null) return List.of();
        return config().offers.stream().filter(o -> o.enabled
                && (config().category(o.section, o.category) == null || config().category(o.section, o.category).visible)
                && (sell ? o.sell >= 0 : o.buy >= 0) && (category.equals("All") || category.equals(o.category))
                && (name(o).toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT)) || o.item.contains(search.toLowerCase(Locale.ROOT)))).toList();
    }

    /**
     * Returns null when the selected id is filtered out, so a hidden selection never drives the
     * detail pane or the buy button.
     */
    private ShopConfig.Offer offer() {
        return filtered().stream().filter(o -> o.id.equals(selected)).findFirst().orElse(null);
    }

    private String name(ShopConfig.Offer o) { return ShopDefinitions.template(o).getHoverName().getString(); }
    /**
     * Omits zero denominations, except that a total of zero prints "0b"; for example, 1 gold, 0
     * silver and 5 bronze yields "1g 5b".
     */
    private String compact(long value) {
        Currency.Amount a = Currency.split(value);
        return (a.gold() > 0 ? a.gold() + "g " : "") + (a.silver() > 0 ? a.silver() + "s " : "") + (a.bronze() > 0 || value == 0 ? a.bronze() + "b" : "");
    }

    /**
     * The pending guard allows at most one request in flight. The rebuild makes buttons gated on
     * !pending show as disabled at once.
     */
    private void send(String action) {
        if (pending || ShopClient.view == null) return;
        pending = true; sentToken = ShopClient.view.token; requestTime = System.nanoTime(); boolean focus = searchBox != null && searchBox.isFocused();
        ShopClient.send(action, selected, quantity, "shop", ""); rebuildWidgets(); if (focus) { setFocused(searchBox); searchBox.setFocused(true); }
    }

    @Override public void tick() {
        super.tick(); ticks++;
        // 3_000_000_000 ns is three seconds; after a timeout pending is cleared so the user can
        // retry.
        if (pending && System.nanoTime() - requestTime > 3_000_000_000L) { pending = false; message = "No response. Refresh before retrying."; rebuildWidgets(); }
        else if (!pending && ticks % 40 == 0) send("refresh");
    }

    /**
     * Draws the outer border (gold when highlighted), a 1px dark inset, the fill 3px in, and four
     * 3x3 corner studs.
     */
    private void frame(GuiGraphicsExtractor g, int x, int y, int w, int h, int fill, boolean highlight) {
        g.fill(x, y, x + w, y + h, highlight ? 0xFFE3BD66 : 0xFF8A6C3C);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF100E0B);
        g.fill(x + 3, y + 3, x + w - 3, y + h - 3, fill);
        for (int xx : new int[]{x + 1, x + w - 4}) for (int yy : new int[]{y + 1, y + h - 4}) g.fill(xx, yy, xx + 3, yy + 3, 0xFFBEA064);
    }

    // Labels starting with "@" are drawn by the screen itself, not by the button.
    private Button button(String text, int x, int y, int w, int h, boolean chosen, Runnable action) {
        // Added as a renderable widget, so it is discarded on each rebuild. chosen keeps the
        // highlighted border and fill whether or not the button is hovered.
        return addRenderableWidget(new Button(x, y, w, h, Component.literal(text.startsWith("@") ? text.substring(1) : text),
                b -> action.run(), s -> s.get()) {
            @Override protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float f) {
                frame(g, getX(), getY(), getWidth(), getHeight(), chosen ? 0xFF4D3E22 : 0xFF28231B, chosen || (active && isHoveredOrFocused()));
                if (!text.startsWith("@")) g.centeredText(font, font.plainSubstrByWidth(getMessage().getString(), getWidth() - 8),
                        getX() + getWidth() / 2, getY() + (getHeight() - 8) / 2, active ? 0xFFECD7A2 : 0xFF817966);
            }
        });
    }

    /**
     * Leaves the view in its default state for a new category or mode: no selection, first page,
     * no message.
     */
    private void navigate() { selected = ""; page = 0; message = ""; rebuildWidgets(); }
    @Override protected void init() {
        // The panel is capped at 800x424 and keeps at least a 6px margin on each side of the
        // window.
        pw = Math.min(800, width - 12); ph = Math.min(424, height - 12); left = (width - pw) / 2; top = (height - ph) / 2;
        lw = Math.max(119, pw * 24 / 100); sw = Math.max(142, pw * 29 / 100); cx = left + lw + 12; sx = left + pw - sw - 8;
        // Six rows share the list height below its header. With ph 424, (359 - 79 - 27) / 6 = 42,
        // which is clamped to 36.
        cw = sx - cx - 6; by = top + 79; bottom = top + ph - 65; rowStep = Math.clamp((bottom - by - 27) / 6, 22, 36);
        button("X", left + pw - 28, top + 7, 20, 20, false, this::onClose);
        // Without a config only the close button exists, and everything below would dereference
        // config().
        if (config() == null) return;
        button("Refresh", left + 9, top + 7, 100, 20, false, () -> send("refresh")).active = !pending;
        button("Buy", cx, top + 36, cw / 2 - 2, 21, !sell, () -> { sell = false; navigate(); });
        button("Sell", cx + cw / 2 + 2, top + 36, cw / 2 - 2, 21, sell, () -> minecraft.gui.setScreen(new ShopSellScreen()));
        // Suppresses the responder during setValue, which would otherwise reset selection and page
        // and call rebuildWidgets from inside init.
        rebuilding = true;
        searchBox = addRenderableWidget(new EditBox(font, cx, top + 60, cw, 17, Component.literal("Search shop")));
        searchBox.setMaxLength(64); searchBox.setValue(search); searchBox.setHint(Component.literal("Search items..."));
        searchBox.setResponder(v -> { if (rebuilding) return; search = v; selected = ""; page = 0; rebuildWidgets(); setFocused(searchBox); searchBox.setFocused(true); });
        rebuilding = false;
        // Enabled offers supply the categories in first-seen order with "All" first; the set drops
        // duplicates.
        LinkedHashSet<String> categories = new LinkedHashSet<>(); categories.add("All");
        for (ShopConfig.Offer o : config().offers) if (o.enabled) categories.add(o.category);
        // At least three category buttons fit per page; with ph 424, (424 - 240) / 27 = 6.
        ArrayList<String> cats = new ArrayList<>(categories); int capacity = Math.max(3, (ph - 240) / 27);
        // Keeps the page valid when the list shrinks; with 8 categories and capacity 6, the last
        // page is 1.
        categoryPage = Math.clamp(categoryPage, 0, Math.max(0, (cats.size() - 1) / capacity));
        for (int i = 0; i < capacity && categoryPage * capacity + i < cats.size(); i++) {
            String c = cats.get(categoryPage * capacity + i); button(c, left + 9, top + 130 + i * 27, lw - 2, 24, c.equals(category), () -> { category = c; navigate(); });
        }
        if (cats.size() > capacity) {
            button("<", left + 9, top + ph - 112, 24, 20, false, () -> { categoryPage--; rebuildWidgets(); }).active = categoryPage > 0;
            button(">", left + lw - 17, top + ph - 112, 24, 20, false, () -> { categoryPage++; rebuildWidgets(); }).active = (categoryPage + 1) * capacity < cats.size();
        }
        // The page count is the ceiling of size / 6 and never less than 1; 13 offers give 3 pages.
        // page is clamped because a new filter can shrink the list.
        List<ShopConfig.Offer> all = filtered(); int pages = Math.max(1, (all.size() + 5) / 6); page = Math.clamp(page, 0, pages - 1);
        List<ShopConfig.Offer> shown = all.stream().skip(page * 6L).limit(6).toList();
        // Falls back to the first visible row, so a non-empty page always has a selection for the
        // detail pane.
        if (shown.stream().noneMatch(o -> o.id.equals(selected))) selected = shown.isEmpty() ? "" : shown.getFirst().id;
        for (int i = 0; i < shown.size(); i++) {
            ShopConfig.Offer o = shown.get(i);
            // The "@" prefix makes the button draw only its frame; extractRenderState paints the
            // icon, name, price and count at the same y. Choosing a row resets quantity to 1.
            Button row = button("@" + name(o), cx, by + 22 + i * rowStep, cw, rowStep - 2, o.id.equals(selected), () -> { selected = o.id; quantity = 1; message = ""; rebuildWidgets(); });
            row.setTooltip(Tooltip.create(Component.literal(name(o) + " | " + o.count + " per pack | " + Currency.format(sell ? o.sell : o.buy))));
        }
        // Paging clears the selection; the rebuild then selects the first row of the new page.
        button("<", cx, bottom - 1, 24, 20, false, () -> { page--; selected = ""; rebuildWidgets(); }).active = page > 0;
        button(">", cx + cw - 24, bottom - 1, 24, 20, false, () -> { page++; selected = ""; rebuildWidgets(); }).active = page + 1 < pages;
        // qx centres the 126px group made of -, the quantity readout, + and Max.
        int qx = sx + (sw - 126) / 2; button("-", qx, top + ph - 63, 22, 22, false, () -> { quantity--; rebuildWidgets(); }).active = !pending && quantity > 1;
        button("+", qx + 60, top + ph - 63, 22, 22, false, () -> { quantity++; rebuildWidgets(); }).active = !pending && quantity < 64;
        button("Max", qx + 86, top + ph - 63, 40, 22, false, () -> {
            // When selling, the limit is whole packs owned. When buying, it is packs affordable
            // and any finite stock, where a negative value means unlimited: 500 coins at a price
            // of 120 gives 4, and stock 2 lowers it to 2. The result never drops below 1, so
            // problem() can still block the action.
            ShopConfig.Offer o = offer(); if (o == null) return; long price = sell ? o.sell : o.buy; int maximum = 64;
            if (sell) maximum = Math.min(maximum, ShopClient.view.owned.getOrDefault(o.id, 0) / o.count);
            else { if (price > 0) maximum = (int) Math.min(maximum, ShopClient.view.coins / price); int stock = ShopClient.view.stock.getOrDefault(o.id, -1); if (stock >= 0) maximum = Math.min(maximum, stock); }
            quantity = Math.max(1, maximum); rebuildWidgets();
        }).active = !pending && offer() != null;
        // An empty problem string is the only case that enables the action button.
        String problem = problem(offer());
        button(sell ? "Sell items" : "Buy items", sx + 5, top + ph - 37, sw - 10, 22, true, () -> send(sell ? "sell" : "buy")).active = !pending && problem.isEmpty();
        button("Abilities", left + 9, top + ph - 86, lw - 2, 20, false, () -> minecraft.gui.setScreen(new AbilitiesScreen(false)));
        button("My Abilities", left + 9, top + ph - 61, lw - 2, 20, false, () -> minecraft.gui.setScreen(new AbilitiesScreen(true)));
        if (ShopClient.view.admin) button("Edit shop", left + 115, top + 7, 80, 20, false, () -> minecraft.player.connection.sendCommand("shopedit"));
        button("Merchants", left + pw - 118, top + 7, 86, 20, false, () -> minecraft.gui.setScreen(new ShopDirectoryScreen()));
        button("Classic view", left + pw - 208, top + 7, 86, 20, false, () -> minecraft.gui.setScreen(new LegacyShopScreen()));
    }

    /**
     * Returns the first blocking reason, or "" when the action is allowed. Price is unit price
     * times quantity; stock is checked only when present and non-negative; selling needs count ×
     * quantity matching items.
     */
    private String problem(ShopConfig.Offer o) {
        var v = ShopClient.view;
        if (v == null || !v.allowed) return "Shop access unavailable.";
        if (o == null) return "Select an item.";
        long price = (sell ? o.sell : o.buy) * quantity;
        if (!sell && v.coins < price) return "Not enough money.";
        if (!sell && v.stock.getOrDefault(o.id, -1) >= 0 && v.stock.get(o.id) < quantity) return "Not enough stock.";
        if (sell && v.owned.getOrDefault(o.id, 0) < o.count * quantity) return "Not enough matching items.";
        return "";
    }

    /**
     * Wraps text to at least 20px and moves y[0] down 11px per line; y is an array so the caller
     * continues below the last line.
     */
    private void line(GuiGraphicsExtractor g, String text, int x, int[] y, int w, int color) {
        for (FormattedCharSequence part : font.split(Component.literal(text), Math.max(20, w))) { g.text(font, part, x, y[0], color); y[0] += 11; }
    }

    /**
     * Draws one line, cut to fit width w.
     */
    private void text(GuiGraphicsExtractor g, String text, int x, int y, int w, int color) {
        g.text(font, font.plainSubstrByWidth(text, w), x, y, color);
    }

    /**
     * Uses the equippable slot when the item has one; otherwise shields count as off-hand and
     * everything else as main hand.
     */
    private EquipmentSlot slot(ItemStack stack) {
        Equippable e = stack.get(DataComponents.EQUIPPABLE);
        return e == null ? (stack.is(Items.SHIELD) ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND) : e.slot();
    }

    /**
     * Applies the item's attribute modifiers for that slot to base; an item without modifiers
     * returns base unchanged.
     */
    private double value(ItemStack stack, Holder<Attribute> attribute, double base, EquipmentSlot slot) {
        return stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).compute(attribute, base, slot);
    }

    /**
     * Armour pieces compare the armour attribute from base 0; held items compare attack damage
     * from base 1 and attack speed from base 4. Green marks an improvement over the equipped item,
     * red a loss.
     */
    private void comparison(GuiGraphicsExtractor g, ItemStack selected, ItemStack equipped, int[] y) {
        EquipmentSlot slot = slot(selected); boolean armor = slot != EquipmentSlot.MAINHAND && slot != EquipmentSlot.OFFHAND;
        Holder<Attribute> attr = armor ? Attributes.ARMOR : Attributes.ATTACK_DAMAGE;
        double first = value(selected, attr, armor ? 0 : 1, slot), second = value(equipped, attr, armor ? 0 : 1, slot);
        if (!selected.is(Items.SHIELD) && (first > 0 || second > 0)) {
            line(g, "Base " + (armor ? "armor" : "damage") + ": " + String.format(Locale.ROOT, "%.1f", first), sx + 10, y, sw - 20, 0xFFE1C88D);
            line(g, "Equipped: " + String.format(Locale.ROOT, "%.1f", second) + "  " + String.format(Locale.ROOT, "%+.1f", first - second), sx + 10, y, sw - 20, first > second ? 0xFF92C587 : first < second ? 0xFFDF8C78 : 0xFFBFB39C);
            if (!armor) {
                double a = value(selected, Attributes.ATTACK_SPEED, 4, slot), b = value(equipped, Attributes.ATTACK_SPEED, 4, slot);
                line(g, "Attack speed: " + String.format(Locale.ROOT, "%.2f", a) + " (" + String.format(Locale.ROOT, "%+.2f", a - b) + ")", sx + 10, y, sw - 20, a > b ? 0xFF92C587 : a < b ? 0xFFDF8C78 : 0xFFBFB39C);
            }
        }
        if (selected.isDamageableItem()) line(g, "Durability: " + (selected.getMaxDamage() - selected.getDamageValue()) + " / " + selected.getMaxDamage(), sx + 10, y, sw - 20, 0xFFBFB39C);
        int req = ShopItems.requiredLevel(selected); if (req > 0) line(g, "RPG level: " + req, sx + 10, y, sw - 20, 0xFFE1C88D);
    }

    /**
     * Panel frames are drawn before super so the widgets sit on top of them. Text and icons
     * follow, and return early when there is no shop data.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float f) {
        frame(g, left - 2, top - 2, pw + 4, ph + 4, 0xFF1C1812, false);
        frame(g, left + 4, top + 4, pw - 8, 27, 0xFF302419, false);
        g.centeredText(font, "SHOP", width / 2, top + 14, 0xFFFFDC8F);
        frame(g, left + 6, top + 36, lw + 4, ph - 44, 0xFF201C15, false);
        frame(g, cx, by, cw, bottom - by - 4, 0xFF171610, false); frame(g, sx, top + 36, sw, ph - 44, 0xFF201C15, false);
        super.extractRenderState(g, mx, my, f); var v = ShopClient.view; if (v == null || v.shop == null) return;
        ItemStack portrait = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(v.shop.portrait)));
        // The portrait is the shop's item drawn at 1.5x scale inside a pushed pose, which is
        // popped so later drawing is unscaled.
        g.pose().pushMatrix(); g.pose().translate(left + lw / 2 - 10, top + 45); g.pose().scale(1.5f, 1.5f); g.item(portrait, 0, 0); g.pose().popMatrix();
        g.centeredText(font, font.plainSubstrByWidth(v.shop.name, lw - 12), left + 8 + lw / 2, top + 75, 0xFFFFD278);
        // The scissor clips a long greeting to the band above the category buttons.
        int[] gy = {top + 91}; g.enableScissor(left + 10, top + 88, left + lw + 4, top + 126); line(g, v.shop.greeting, left + 13, gy, lw - 12, 0xFFC5B390); g.disableScissor();
        text(g, "Item", cx + 7, by + 7, cw / 2, 0xFFD7BD86);
        text(g, "Price", cx + cw / 2 + 4, by + 7, cw / 3, 0xFFD7BD86);
        text(g, sell ? "Owned" : "Stock", cx + cw - 35, by + 7, 35, 0xFFD7BD86);
        // Repeats init's skip and limit so each painted row matches its button.
        List<ShopConfig.Offer> all = filtered(); List<ShopConfig.Offer> shown = all.stream().skip(page * 6L).limit(6).toList();
        for (int i = 0; i < shown.size(); i++) {
            ShopConfig.Offer o = shown.get(i); int y = by + 22 + i * rowStep;
            g.item(ShopDefinitions.template(o), cx + 5, y + (rowStep - 18) / 2);
            text(g, name(o), cx + 25, y + (rowStep - 9) / 2, Math.max(20, cw / 2 - 27), 0xFFE4D1AA);
            text(g, compact(sell ? o.sell : o.buy), cx + cw / 2 + 4, y + (rowStep - 9) / 2, cw / 2 - 41, 0xFFD9B760);
            // A missing stock entry defaults to -1 and is shown as ∞; a count of zero is drawn in
            // red.
            int n = sell ? v.owned.getOrDefault(o.id, 0) : v.stock.getOrDefault(o.id, -1);
            text(g, n < 0 ? "∞" : Integer.toString(n), cx + cw - 29, y + (rowStep - 9) / 2, 27, n == 0 ? 0xFFDF8C78 : 0xFFC7B99C);
        }
        g.centeredText(font, (page + 1) + " / " + Math.max(1, (all.size() + 5) / 6), cx + cw / 2, bottom + 5, 0xFFC7B99C);
        ShopConfig.Offer o = offer(); if (o != null) {
            ItemStack stack = ShopDefinitions.template(o); int yy = top + 63;
            g.centeredText(font, ShopItems.equipment(stack) ? "COMPARE" : "ITEM INFORMATION", sx + sw / 2, top + 46, 0xFFE4C17D);
            g.item(stack, sx + 10, yy); int[] y = {yy + 3}; line(g, name(o), sx + 32, y, sw - 42, 0xFFFFD278);
            // Starts the details at least 27px below the icon top, even when the name fits on one
            // line.
            y[0] = Math.max(y[0] + 7, yy + 27); line(g, "Pack: " + o.count + " item(s)", sx + 10, y, sw - 20, 0xFFC5B390);
            line(g, "Price: " + Currency.format(sell ? o.sell : o.buy), sx + 10, y, sw - 20, 0xFFD9B760);
            if (!sell) for (ShopConfig.ItemCost cost : o.requirements) line(g, "Material: " + cost.count + " x " + cost.item, sx + 10, y, sw - 20, 0xFFC5B390);
            y[0] += 7;
            if (ShopItems.equipment(stack)) {
                // The clip stops the comparison above the totals area at bottom - 83.
                ItemStack eq = minecraft.player.getItemBySlot(slot(stack)); g.enableScissor(sx + 5, y[0], sx + sw - 5, bottom - 83); comparison(g, stack, eq, y);
                y[0] += 8; line(g, "EQUIPPED • " + slot(stack).name().replace("MAINHAND", "MAIN HAND").replace("OFFHAND", "OFF HAND"), sx + 10, y, sw - 20, 0xFFB39A70);
                g.item(eq, sx + 10, y[0]); line(g, eq.isEmpty() ? "None" : eq.getHoverName().getString(), sx + 32, y, sw - 42, 0xFFC5B390); g.disableScissor();
                // y[0] has already advanced past the equipped line, so the hover box reaches back
                // 11px to cover its icon.
                if (mx >= sx + 10 && mx < sx + 28 && my >= y[0] - 11 && my < y[0] + 16 && !eq.isEmpty()) g.setTooltipForNextFrame(font, eq, mx, my);
            } else line(g, stack.has(DataComponents.POTION_CONTENTS) ? "Hover the potion to read its effects." : "Supplies for crafting and adventures.", sx + 10, y, sw - 20, 0xFFBFB39C);
            if (mx >= sx + 7 && mx < sx + 30 && my >= yy && my < yy + 21) g.setTooltipForNextFrame(font, stack, mx, my);
        }
        int qx = sx + (sw - 126) / 2; g.centeredText(font, Integer.toString(quantity), qx + 41, top + ph - 56, 0xFFECD7A2);
        // A server message takes precedence over the local problem text; messages starting with
        // "Bought" or "Sold" are drawn green.
        String note = !message.isEmpty() ? message : problem(o); g.enableScissor(sx + 5, bottom - 33, sx + sw - 5, bottom - 5);
        int[] ny = {bottom - 31}; line(g, note, sx + 10, ny, sw - 20, message.startsWith("Bought") || message.startsWith("Sold") ? 0xFF9BCC91 : 0xFFDFB38B); g.disableScissor();
        if (o != null) { int[] total = {bottom - 62}; g.enableScissor(sx + 5, bottom - 64, sx + sw - 5, bottom - 35); line(g, "Total: " + Currency.format((sell ? o.sell : o.buy) * quantity), sx + 10, total, sw - 20, 0xFFEAD194); g.disableScissor(); }
        CurrencyDisplay.draw(g, left + 13, top + ph - 37, lw - 12, mx, my);
    }

    /**
     * Tells the server the shop closed before leaving the screen.
     */
    @Override public void onClose() { if (ShopClient.view != null) ShopClient.send("close", "", 1, "shop", ""); super.onClose(); }
    /**
     * Not a pause screen, so the game keeps running while the shop is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
