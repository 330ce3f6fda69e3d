/*
 * Edits a ShopConfig draft in place as a four-level drill-down: sections, then the categories of
 * the chosen section, then the groups of the chosen category, then the offers of the chosen group.
 * The section, category and group fields hold the current path, with an empty string meaning that
 * level is not chosen yet. init lists the deepest open level, and onClose climbs back one level at
 * a time. Name and item prompts open as child screens. Their callbacks change the draft and may
 * throw to reject the input.
 */
package dev.ralvifen.spshop.client;

import dev.ralvifen.spshop.ShopConfig;
import dev.ralvifen.spshop.SpShop;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class CatalogEditor extends ShopUi {
    private final Screen parent;
    private final ShopConfig draft;
    private final Consumer<ShopConfig.Offer> edit;
    /**
     * section stores the chosen section's id, while category and group store names. Offers are
     * matched by these values, so renaming a category or group must also rewrite the offers that
     * match it.
     */
    private String section = "", category = "", group = "";
    /**
     * Zero-based page of the current level's rows. Level changes reset it to 0, and init clamps it
     * to the last page.
     */
    private int page;

    public CatalogEditor(Screen parent, ShopConfig draft, Consumer<ShopConfig.Offer> edit) {
        super("CATALOG • SECTIONS / GROUPS / ITEMS"); this.parent = parent; this.draft = draft; this.edit = edit;
    }

    /**
     * One listed entry: its label plus the actions behind its open, rename, delete, up and down
     * buttons.
     */
    private record Row(String name, Runnable open, Runnable rename, Runnable delete, Runnable up, Runnable down) {}
    /**
     * Moves past either end are ignored. With [a, b, c], moving b by -1 gives [b, a, c], while
     * moving a by -1 leaves the list unchanged. The screen refreshes either way.
     */
    private <T> void move(List<T> list, T value, int delta) { int i = list.indexOf(value), j = i + delta; if (i >= 0 && j >= 0 && j < list.size()) Collections.swap(list, i, j); refresh(); }
    private void change(Runnable run) { run.run(); page = 0; refresh(); }
    /**
     * The callback may throw IllegalArgumentException, which keeps the prompt open and shows its
     * message.
     */
    private void name(String initial, Consumer<String> accept) { minecraft.gui.setScreen(new NameDialog(this, initial, accept)); }
    /**
     * Only the Confirm delete entry runs the removal, and it then returns to this editor.
     */
    private void delete(String label, Runnable run){minecraft.gui.setScreen(new Menu("Delete "+label+" and contents?",this,()->List.of(new Menu.Entry("Confirm delete",()->{run.run();minecraft.gui.setScreen(this);}))));}
    /**
     * Throws so NameDialog can catch the error and show the message in its note.
     */
    private void unique(String name, Collection<String> others) { if (name.isBlank() || name.length() > 40 || others.contains(name)) throw new IllegalArgumentException("Use a unique name (1–40 characters)"); }

    @Override protected void init() {
        layout(); List<Row> rows = new ArrayList<>();
        // Each branch lists the deepest unchosen level. Deleting a section also drops its
        // categories, offers and abilities, matched by section id. Renaming a category or group
        // rewrites that field on its offers in this section, and deleting one drops those offers.
        // Name checks run only against siblings. At the offer level the rename button picks a new
        // item instead.
        if (section.isEmpty()) for (ShopConfig.Section s : draft.sections) rows.add(new Row(s.name, () -> change(() -> section = s.id), () -> name(s.name, n -> { unique(n, draft.sections.stream().filter(o -> o != s).map(o -> o.name).toList()); s.name = n; }), () -> delete(s.name, () -> { draft.sections.remove(s); draft.categories.removeIf(c -> c.section.equals(s.id)); draft.offers.removeIf(o -> o.section.equals(s.id)); draft.abilities.removeIf(a -> a.section.equals(s.id)); }), () -> move(draft.sections, s, -1), () -> move(draft.sections, s, 1)));
        else if (category.isEmpty()) for (ShopConfig.Category c : draft.categories) { if (c.section.equals(section)) rows.add(new Row(c.name, () -> change(() -> category = c.name), () -> name(c.name, n -> { unique(n, draft.categories.stream().filter(o -> o != c && o.section.equals(section)).map(o -> o.name).toList()); draft.offers.stream().filter(o -> o.section.equals(section) && o.category.equals(c.name)).forEach(o -> o.category = n); c.name = n; }), () -> delete(c.name, () -> { draft.categories.remove(c); draft.offers.removeIf(o -> o.section.equals(section) && o.category.equals(c.name)); }), () -> moveCategory(c, -1), () -> moveCategory(c, 1))); }
        else if (group.isEmpty()) { ShopConfig.Category c = draft.category(section, category); for (String g : c.groups) rows.add(new Row(g, () -> change(() -> group = g), () -> name(g, n -> { unique(n, c.groups.stream().filter(x -> !x.equals(g)).toList()); draft.offers.stream().filter(o -> matches(o) && o.group.equals(g)).forEach(o -> o.group = n); c.groups.set(c.groups.indexOf(g), n); }), () -> delete(g, () -> { c.groups.remove(g); draft.offers.removeIf(o -> matches(o) && o.group.equals(g)); }), () -> move(c.groups, g, -1), () -> move(c.groups, g, 1))); }
        else for (ShopConfig.Offer o : draft.offers) if (matches(o) && o.group.equals(group)) rows.add(new Row(itemName(o.item) + " ×" + o.count + " | " + o.variant, () -> edit.accept(o), () -> minecraft.gui.setScreen(new ItemPicker(this, id -> o.item = id)), () -> delete(itemName(o.item), () -> draft.offers.remove(o)), () -> moveOffer(o, -1), () -> moveOffer(o, 1)));
        // This button shows only while the categories of a section are listed. If the section id
        // is gone, orElseThrow raises inside the picker, which shows the message instead of
        // closing.
        if (!section.isEmpty() && category.isEmpty()) button("Icon", left + panelWidth - 64, top + 34, 54, () -> minecraft.gui.setScreen(new ItemPicker(this, id -> draft.sections.stream().filter(x -> x.id.equals(section)).findFirst().orElseThrow().icon = id)));
        // With panelHeight 282, capacity is (282 - 132) / 25 = 6 rows. 13 rows then give a last
        // page of (13 - 1) / 6 = 2. With no rows, the page clamps to 0.
        int capacity = Math.max(1, (panelHeight - 132) / 25); page = Math.min(page, Math.max(0, (rows.size() - 1) / capacity));
        // Rows step 25 pixels down from top + 58. At the offer level the rename button is labelled
        // Item, because there it swaps the item.
        for (int i = 0; i < capacity && page * capacity + i < rows.size(); i++) { Row r = rows.get(page * capacity + i); int y = top + 58 + i * 25; button(r.name, left + 10, y, panelWidth - 154, r.open); button("↑", left + panelWidth - 140, y, 23, r.up); button("↓", left + panelWidth - 114, y, 23, r.down); button(group.isEmpty() ? "Name" : "Item", left + panelWidth - 88, y, 43, r.rename); button("×", left + panelWidth - 42, y, 32, r.delete); }
        button("+ Add " + (section.isEmpty() ? "section" : category.isEmpty() ? "category" : group.isEmpty() ? "group" : "item"), left + 10, top + panelHeight - 27, 145, this::add);
        paging(page, rows.size(), capacity, value -> { page = value; refresh(); });
        footer("Back", this::onClose); note = "↑ / ↓ reorder • × removes • Save to world in the main editor";
    }
    /**
     * Checks only the section and category of the current path. Callers add the group test where
     * they need it.
     */
    private boolean matches(ShopConfig.Offer o) { return o.section.equals(section) && o.category.equals(category); }
    // Categories of all sections share one list, so swap with the neighbour inside the current section.
    private void moveCategory(ShopConfig.Category c, int delta) { List<ShopConfig.Category> peers = draft.categories.stream().filter(o -> o.section.equals(section)).toList(); int i = peers.indexOf(c), j = i + delta; if (j >= 0 && j < peers.size()) Collections.swap(draft.categories, draft.categories.indexOf(c), draft.categories.indexOf(peers.get(j))); refresh(); }
    // Offers of all groups share one list too, so swap with the neighbour inside the current group.
    private void moveOffer(ShopConfig.Offer o, int delta) { List<ShopConfig.Offer> peers = draft.offers.stream().filter(x -> matches(x) && x.group.equals(group)).toList(); int i = peers.indexOf(o), j = i + delta; if (j >= 0 && j < peers.size()) Collections.swap(draft.offers, draft.offers.indexOf(o), draft.offers.indexOf(peers.get(j))); refresh(); }
    /**
     * Falls back to the raw id when SpShop.validItem rejects it, so unknown ids in the draft still
     * show as text.
     */
    private static String itemName(String id) { return SpShop.validItem(id) ? new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(id))).getHoverName().getString() : id; }
    /**
     * Limits differ in scope: 24 sections, 96 categories across all sections, 64 groups per
     * category and 512 offers in the whole draft. The name check runs before the limit check.
     */
    private void add() {
        // A section id is section_ plus the first 12 characters of a random UUID, so a rename
        // never touches the id that categories and offers reference.
        if (section.isEmpty()) name("New section", n -> { unique(n, draft.sections.stream().map(s -> s.name).toList()); if (draft.sections.size() >= 24) throw new IllegalArgumentException("Section limit: 24"); draft.sections.add(new ShopConfig.Section("section_" + UUID.randomUUID().toString().substring(0, 12), n, "minecraft:chest")); });
        else if (category.isEmpty()) name("New category", n -> { unique(n, draft.categories.stream().filter(c -> c.section.equals(section)).map(c -> c.name).toList()); if (draft.categories.size() >= 96) throw new IllegalArgumentException("Category limit: 96"); ShopConfig.Category c = new ShopConfig.Category(); c.section = section; c.name = n; draft.categories.add(c); });
        else if (group.isEmpty()) name("New group", n -> { ShopConfig.Category c = draft.category(section, category); unique(n, c.groups); if (c.groups.size() >= 64) throw new IllegalArgumentException("Group limit: 64"); c.groups.add(n); });
        else minecraft.gui.setScreen(new ItemPicker(this, id -> { if (draft.offers.size() >= 512) throw new IllegalArgumentException("Offer limit: 512"); ShopConfig.Offer o = new ShopConfig.Offer(); o.section = section; o.category = category; o.group = group; o.variant = "All"; o.item = id; draft.offers.add(o); }));
    }
    /**
     * Back from an offer list returns to its groups. Only from the section list does it leave for
     * the parent screen, skipping the page reset.
     */
    @Override public void onClose() { if (!group.isEmpty()) group = ""; else if (!category.isEmpty()) category = ""; else if (section.isEmpty()) { minecraft.gui.setScreen(parent); return; } else section = ""; page = 0; refresh(); }
    /**
     * The breadcrumb maps the section id back to its name, showing the id itself if no section
     * matches.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) { super.extractRenderState(g, mx, my, dt); String path = (section.isEmpty() ? "Choose a section" : draft.sections.stream().filter(s -> s.id.equals(section)).map(s -> s.name).findFirst().orElse(section)) + (category.isEmpty() ? "" : " / " + category) + (group.isEmpty() ? "" : " / " + group); line(g, path, left + 10, top + 37, panelWidth - 85, 0xFFBBD9CC); }

    /**
     * Passes the trimmed input to accept and returns to the parent on success. A RuntimeException
     * from accept becomes the note instead, and the prompt stays open.
     */
    private static final class NameDialog extends ShopUi {
        private final Screen parent; private final Consumer<String> accept; private EditBox box; private final String initial;
        NameDialog(Screen parent, String initial, Consumer<String> accept) { super("NAME"); this.parent = parent; this.initial = initial; this.accept = accept; }
        /**
         * When init runs again the box already exists, so the typed text is kept rather than reset
         * to initial. The 40-character cap matches unique.
         */
        @Override protected void init() { layout(); String old = box == null ? initial : box.getValue(); box = addRenderableWidget(new EditBox(font, left + 10, top + 50, panelWidth - 20, 20, Component.literal("Name"))); box.setMaxLength(40); box.setValue(old); setInitialFocus(box); button("Apply", left + panelWidth - 176, top + panelHeight - 27, 80, () -> { try { accept.accept(box.getValue().trim()); minecraft.gui.setScreen(parent); } catch (RuntimeException error) { note = error.getMessage(); } }); footer("Back", this::onClose); }
        @Override public void onClose() { minecraft.gui.setScreen(parent); }
    }

    /**
     * Searchable, paged grid of item ids that hands the chosen id to select. If select throws, its
     * message is shown and the picker stays open.
     */
    public static final class ItemPicker extends ShopUi {
        /**
         * visible holds the ids tiled on the current page, which extractRenderState draws icons
         * and labels for.
         */
        private final Screen parent; private final Consumer<String> select; private final List<String> all = new ArrayList<>(), visible = new ArrayList<>(); private EditBox search; private String query=""; private int page;
        ItemPicker(Screen parent, Consumer<String> select) { super("CHOOSE ITEM • SEARCH NAME OR ID"); this.parent = parent; this.select = select; for (Item item : BuiltInRegistries.ITEM) { ItemStack stack = new ItemStack(item); if (!stack.isEmpty()) all.add(BuiltInRegistries.ITEM.getKey(item).toString()); } }
        @Override protected void init() { layout(); visible.clear(); search = addRenderableWidget(new EditBox(font, left + 10, top + 34, panelWidth - 20, 20, Component.literal("Search items"))); search.setMaxLength(100); search.setValue(query); search.setResponder(value -> { query = value; page = 0; refreshResults(); }); refreshResults(); }
        /**
         * Removes every widget except the search box, including the paging and Back buttons, which
         * the end of this method adds again. An id matches if the id or the lowercased display
         * name contains the query. With panelWidth 300 there are 280 / 92 = 3 columns of 93-pixel
         * tiles, and never fewer than 2 columns.
         */
        private void refreshResults() { for (GuiEventListener child : new ArrayList<>(children())) if (child != search) removeWidget(child); visible.clear(); String needle = query.toLowerCase(Locale.ROOT); List<String> results = all.stream().filter(id -> id.contains(needle) || itemName(id).toLowerCase(Locale.ROOT).contains(needle)).toList(); int columns = Math.max(2, (panelWidth - 20) / 92), capacity = columns * Math.max(1, (panelHeight - 135) / 42), width = (panelWidth - 20) / columns; page = Math.min(page, Math.max(0, (results.size()-1)/capacity)); for (int i = 0; i < capacity && page * capacity + i < results.size(); i++) { String id = results.get(page * capacity + i); visible.add(id); int x = left + 10 + i % columns * width, y = top + 60 + i / columns * 42; tileButton(itemName(id), x, y, width - 3, 39, () -> { try { select.accept(id); minecraft.gui.setScreen(parent); } catch (RuntimeException error) { note = error.getMessage(); } }); }
        paging(page, results.size(), capacity, value -> { page=value; refreshResults(); }); footer("Back", this::onClose); }
        @Override public void onClose() { minecraft.gui.setScreen(parent); }
        /**
         * Repeats the column arithmetic of refreshResults so each centred 16-pixel icon lands on
         * its tile.
         */
        @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) { super.extractRenderState(g, mx, my, dt); int columns = Math.max(2, (panelWidth - 20) / 92), width = (panelWidth - 20) / columns; for (int i = 0; i < visible.size(); i++) { String id = visible.get(i); int x = left + 10 + i % columns * width, y = top + 60 + i / columns * 42; g.item(new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(id))), x + (width - 16) / 2, y + 3); line(g, itemName(id), x + 3, y + 25, width - 8, 0xFFF3D589); } }
    }
}
