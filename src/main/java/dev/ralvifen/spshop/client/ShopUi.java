/*
 * Provides a gold-framed, paged panel screen that the shop's client menus and forms share.
 * layout() sizes a centered panel from the window and works out how many 25-pixel rows fit. Each
 * subclass's init() then adds widgets for the current page, followed by paging and footer
 * controls. Menu turns a list of named actions into buttons. Form edits a list of fields, keeping
 * the working text in a map until Apply pushes it through each field's setter. Every rebuild goes
 * through rebuildWidgets(), so page numbers and edited values must live in fields, not in widgets.
 */
package dev.ralvifen.spshop.client;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class ShopUi extends Screen {
    /**
     * Panel geometry set by layout(). Every widget and drawn line is placed relative to left and
     * top, so layout() must run before anything is added in init().
     */
    protected int left;
    protected int top;
    protected int panelWidth;
    protected int panelHeight;
    /**
     * Number of list rows per page, never below one. Menu and Form use it both to slice their
     * lists and to clamp the page.
     */
    protected int rows;
    /**
     * Status text drawn above the paging controls on every frame; an empty string shows nothing.
     */
    protected String note = "";

    protected ShopUi(String title) {
        super(Component.literal(title));
    }

    /**
     * Rebuilding calls init() again, so a Menu re-reads its entries and a Form keeps its edited
     * values.
     */
    public void refresh() {
        rebuildWidgets();
    }

    protected void layout() {
        // Leaves a 6-pixel margin on each side and caps the panel at 520x320, centered. With a
        // panel height of 320, rows = (320 - 106) / 25 = 8. On a tiny window the division can
        // reach zero or go negative, so rows is held at 1.
        panelWidth = Math.min(520, width - 12);
        panelHeight = Math.min(320, height - 12);
        left = (width - panelWidth) / 2;
        top = (height - panelHeight) / 2;
        rows = Math.max(1, (panelHeight - 106) / 25);
    }

    protected Button button(String name, int x, int y, int w, Runnable run) {
        return button(name, x, y, w, 20, run);
    }

    protected Button button(String name, int x, int y, int w, int h, Runnable run) {
        // Each labelled button gets its own name as a tooltip, because the drawn label is cut to
        // the button width.
        GoldButton b = addRenderableWidget(new GoldButton(name, x, y, w, h, run));
        b.setTooltip(Tooltip.create(Component.literal(name)));
        return b;
    }

    /**
     * Same framed button as button(), but with no drawn label and no tooltip.
     */
    protected Button tileButton(String name, int x, int y, int w, int h, Runnable run) {
        GoldButton b = new GoldButton(name, x, y, w, h, run);
        b.drawLabel = false;
        return addRenderableWidget(b);
    }

    /**
     * Paints its own three-layer face: an outer border, an inner fill and a one-pixel strip near
     * the top. Each colour depends on whether the button is active and whether it is hovered or
     * focused.
     */
    private final class GoldButton extends Button {
        boolean drawLabel = true;

        GoldButton(String name, int x, int y, int w, int h, Runnable run) {
            super(x, y, w, h, Component.literal(name), b -> run.run(), DEFAULT_NARRATION);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float d) {
            int x = getX();
            int y = getY();
            int w = getWidth();
            int h = getHeight();
            // Hover styling applies only to active buttons, so a disabled button such as the page
            // counter never lights up.
            boolean hover = active && isHoveredOrFocused();
            g.fill(x, y, x + w, y + h, active ? hover ? 0xFFF1D07A : 0xFF867344 : 0xFF3F4747);
            g.fill(x + 1, y + 1, x + w - 1, y + h - 1, active ? hover ? 0xFF4D3E22 : 0xFF28231B : 0xFF211C14);
            g.fill(x + 2, y + 2, x + w - 2, y + 3, active ? 0xFF53533B : 0xFF303638);
            if (drawLabel) {
                // The label is trimmed to the button width minus eight pixels and drawn centered.
                g.centeredText(font, font.plainSubstrByWidth(getMessage().getString(), w - 8), x + w / 2, y + (h - 8) / 2, active ? 0xFFF3E6BF : 0xFF7C8585);
            }
        }
    }

    /**
     * Draws one line of text cut to w pixels, so long names stay within the given width.
     */
    protected void line(GuiGraphicsExtractor g, String text, int x, int y, int w, int color) {
        g.text(font, font.plainSubstrByWidth(text, w), x, y, color);
    }

    protected void footer(String name, Runnable run) {
        button(name, left + panelWidth - 90, top + panelHeight - 27, 80, run);
    }

    /**
     * Adds previous, counter and next buttons in the row above the footer. The counter shows
     * ceil(count / size) pages, never fewer than one: 17 items at 8 per page read 1 / 3, and an
     * empty list reads 1 / 1. Next stays enabled while items remain after this page, so on page
     * index 2 it is off because 24 >= 17. The callback only receives the wanted page; the caller
     * stores it and rebuilds.
     */
    protected void paging(int page, int count, int size, IntConsumer change) {
        button("<", left + 10, top + panelHeight - 53, 28, () -> change.accept(page - 1)).active = page > 0;
        // A disabled button with a no-op action, used only as the page label.
        button(page + 1 + " / " + Math.max(1, (count + size - 1) / size), left + 42, top + panelHeight - 53, 65, () -> {
        }).active = false;
        button(">", left + 111, top + panelHeight - 53, 28, () -> change.accept(page + 1)).active = (page + 1) * size < count;
    }

    protected void renderNote(GuiGraphicsExtractor g) {
        line(g, note, left + 10, top + panelHeight - 65, panelWidth - 20, 0xFFFFC780);
    }

    /**
     * Returning false keeps the game from pausing while the shop screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float d) {
        // Frame, background and title rule are drawn before super, so the widgets that super
        // paints appear on top of them.
        g.fill(left - 2, top - 2, left + panelWidth + 2, top + panelHeight + 2, 0xFF9B824B);
        g.fill(left, top, left + panelWidth, top + panelHeight, 0xFF1C1812);
        g.fill(left + 8, top + 27, left + panelWidth - 8, top + 28, 0xFF6A6049);
        g.centeredText(font, title, width / 2, top + 10, 0xFFF4D788);
        renderNote(g);
        super.extractRenderState(g, mx, my, d);
    }

    /**
     * Pages through a list of named actions, giving each one a full-width button per row.
     */
    public static final class Menu extends ShopUi {
        private final Screen parent;
        /**
         * Queried on every init(), so a refresh picks up changes to the list.
         */
        private final Supplier<List<Entry>> entries;
        private int page;

        public record Entry(String name, Runnable run) {
        }

        public Menu(String title, Screen parent, Supplier<List<Entry>> entries) {
            super(title);
            this.parent = parent;
            this.entries = entries;
        }

        @Override
        protected void init() {
            layout();
            List<Entry> list = entries.get();
            // Clamps the stored page to the last page for the current list and row count, either
            // of which can shrink after a resize or refresh. With 17 entries and 8 rows the last
            // page index is 16 / 8 = 2. An empty list gives page 0.
            page = Math.max(0, Math.min(page, Math.max(0, (list.size() - 1) / rows)));
            for (int i = 0; i < rows && page * rows + i < list.size(); i++) {
                Entry e = list.get(page * rows + i);
                button(e.name, left + 10, top + 37 + i * 25, panelWidth - 20, e.run);
            }
            paging(page, list.size(), rows, p -> {
                page = p;
                rebuildWidgets();
            });
            footer("Back", this::onClose);
        }

        @Override
        public void onClose() {
            minecraft.gui.setScreen(parent);
        }
    }

    /**
     * Editing screen for a list of labelled fields, each backed by a getter and a setter.
     */
    public static final class Form extends ShopUi {
        private final Screen parent;
        private final List<Field> fields;
        private int page;

        /**
         * A field with choices is edited by a button that cycles through them. A field with an
         * empty choice list gets a text box instead.
         */
        public record Field(String label, Supplier<String> value, Consumer<String> set,
                            List<String> choices) {
            public Field(String label, Supplier<String> value, Consumer<String> set) {
                this(label, value, set, List.of());
            }
        }

        /**
         * Text boxes for the current page only, keyed by field, and refilled on every init().
         */
        private final Map<Field, EditBox> visible = new LinkedHashMap<>();
        /**
         * Working copy of every field's text. It is filled from the getters at construction and
         * written back only by apply().
         */
        private final Map<Field, String> values = new LinkedHashMap<>();

        public Form(String title, Screen parent, List<Field> fields) {
            super(title);
            this.parent = parent;
            this.fields = fields;
            fields.forEach(f -> values.put(f, f.value.get()));
        }

        @Override
        protected void init() {
            // Capture must come before the rebuild drops the old boxes, or text typed on this page
            // would be lost on resize, paging or refresh.
            capture();
            layout();
            page = Math.max(0, Math.min(page, Math.max(0, (fields.size() - 1) / rows)));
            visible.clear();
            // The left half of each row is the label column drawn in extractRenderState; the
            // widget fills the right half.
            int labelW = (panelWidth - 20) / 2;
            for (int i = 0; i < rows && page * rows + i < fields.size(); i++) {
                Field f = fields.get(page * rows + i);
                int y = top + 37 + i * 25;
                if (f.choices.isEmpty()) {
                    EditBox box = addRenderableWidget(new EditBox(font, left + 10 + labelW, y,
                            panelWidth - 20 - labelW, 20, Component.literal(f.label)));
                    box.setMaxLength(180);
                    box.setValue(values.get(f));
                    box.setTooltip(Tooltip.create(Component.literal(f.label)));
                    visible.put(f, box);
                } else {
                    // The choice button shows the current value and advances to the next choice,
                    // wrapping around. With choices a, b, c and value c, index 2 becomes (2 + 1) %
                    // 3 = 0, which gives a. A value not among the choices has index -1 and so
                    // moves to the first choice.
                    button(values.get(f), left + 10 + labelW, y, panelWidth - 20 - labelW, () -> {
                        // Captures first so that edits in text boxes on the same page survive the
                        // rebuild.
                        capture();
                        int index = f.choices.indexOf(values.get(f));
                        values.put(f, f.choices.get((index + 1) % f.choices.size()));
                        rebuildWidgets();
                    });
                }
            }
            paging(page, fields.size(), rows, p -> {
                capture();
                page = p;
                rebuildWidgets();
            });
            button("Apply", left + panelWidth - 176, top + panelHeight - 27, 80, this::apply);
            footer("Back", this::onClose);
        }

        private void capture() {
            visible.forEach((f, box) -> values.put(f, box.getValue()));
        }

        /**
         * Writes every working value through its setter, in field order. The getters' current
         * values are saved first. If any setter throws, every field, including those already set,
         * is restored and the exception message becomes the note. The working values are kept
         * either way, so a rejected entry stays on screen to be corrected.
         */
        private void apply() {
            capture();
            LinkedHashMap<Field, String> before = new LinkedHashMap<>();
            fields.forEach(field -> before.put(field, field.value.get()));
            try {
                for (Field f : fields) {
                    f.set.accept(values.get(f));
                }
                note = "Applied to draft. Use Save to world when finished.";
            } catch (Exception e) {
                before.forEach((field, value) -> field.set.accept(value));
                note = "Invalid value: " + e.getMessage();
            }
        }

        @Override
        public void onClose() {
            minecraft.gui.setScreen(parent);
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float d) {
            super.extractRenderState(g, mx, my, d);
            for (int i = 0; i < rows && page * rows + i < fields.size(); i++) {
                line(g, fields.get(page * rows + i).label, left + 10, top + 43 + i * 25, (panelWidth - 20) / 2 - 6, 0xFFE2E2D6);
            }
        }
    }
}
