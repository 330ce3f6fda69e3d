/*
 * Admin editor for the shop config that works on a deep copy (ShopStore.copy) of the config in
 * ShopClient.view, so edits stay local until saved. Menus and forms open as child screens whose
 * lambdas read and write fields of draft or its nested objects. save validates the draft, checks
 * its UTF-8 JSON size against ShopWire.MAX_CONFIG and compares revisions to catch concurrent
 * changes, then sends it and sets pending. receive accepts the next view only while a save is
 * pending, then replaces draft and revision with the server's copy.
 */
package dev.ralvifen.spshop.client;

import dev.ralvifen.spshop.ShopConfig;
import dev.ralvifen.spshop.ShopNetwork;
import dev.ralvifen.spshop.ShopStore;
import dev.ralvifen.spshop.ShopWire;
import dev.ralvifen.spshop.SpShop;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.screens.Screen;

public final class ShopEditor extends ShopUi {
    /**
     * Changed in place by the forms; replaced as a whole only in receive.
     */
    private ShopConfig draft;
    private final String mode;
    /**
     * True from sending a save until receive accepts a view; it disables the save button and gates
     * receive.
     */
    private boolean pending;
    /**
     * Revision of the view that draft was copied from; save refuses to send when the current
     * view's revision differs.
     */
    private long revision;

    public ShopEditor(String mode) {
        super("SP SHOP • EDITOR");
        this.mode = mode;
        // Reads ShopClient.view directly, so a view must already exist when the editor is opened.
        draft = ShopStore.copy(ShopClient.view.config, ShopConfig.class);
        revision = ShopClient.view.revision;
    }

    public void receive(ShopNetwork.View view) {
        // Views that arrive while no save is outstanding are ignored, so they never overwrite
        // unsaved edits.
        if (!pending) return;
        pending = false;
        note = view.message;
        draft = ShopStore.copy(view.config, ShopConfig.class);
        revision = view.revision;
        rebuildWidgets();
    }

    private static Form.Field text(String label, Supplier<String> get, Consumer<String> set) {
        return new Form.Field(label, get, set);
    }

    private static Form.Field number(String label, LongSupplier get, LongConsumer set) {
        // trim allows surrounding spaces; text that is not a number makes the setter throw
        // NumberFormatException.
        return text(label, () -> Long.toString(get.getAsLong()), value -> set.accept(Long.parseLong(value.trim())));
    }

    private static Form.Field decimal(String label, DoubleSupplier get, DoubleConsumer set) {
        // A comma is accepted as the decimal separator, so "2,5" parses as 2.5.
        return text(label, () -> Double.toString(get.getAsDouble()), value -> set.accept(Double.parseDouble(value.trim().replace(',', '.'))));
    }

    private static Form.Field bool(String label, BooleanSupplier get, Consumer<Boolean> set) {
        // The choices are Yes and No; any value other than exactly "Yes" stores false.
        return new Form.Field(label, () -> get.getAsBoolean() ? "Yes" : "No", value -> set.accept(value.equals("Yes")), List.of("Yes", "No"));
    }

    private Form.Field section(Supplier<String> get, Consumer<String> set) {
        // The choices are the section ids at the moment the field is built, so sections added
        // later appear only in a form built afterwards.
        return new Form.Field("Section", get, set, draft.sections.stream().map(section -> section.id).toList());
    }

    private void form(String title, List<Form.Field> fields) {
        // The current screen is passed as the form's parent screen.
        minecraft.gui.setScreen(new Form(title, minecraft.gui.screen(), fields));
    }

    private void menu(String title, Supplier<List<Menu.Entry>> entries) {
        minecraft.gui.setScreen(new Menu(title, minecraft.gui.screen(), entries));
    }

    private void confirmDelete(String name, Runnable delete) {
        // Captured before the confirmation opens, so after deleting the user returns to the screen
        // that asked, not to the confirmation.
        Screen back = minecraft.gui.screen();
        // Deleting only changes draft; nothing reaches the server until Save to world.
        minecraft.gui.setScreen(new Menu("Delete " + name + "?", back, () -> List.of(new Menu.Entry("Confirm delete (draft only)", () -> {
            delete.run();
            minecraft.gui.setScreen(back);
        }))));
    }

    @Override
    protected void init() {
        layout();
        int y = top + 38;
        // Both buttons open the same CatalogEditor, which gets offerForm for editing single
        // offers.
        button("Sections", left + 10, y, panelWidth - 20, () -> minecraft.gui.setScreen(new CatalogEditor(this, draft, this::offerForm)));
        button("Items / buy / sell", left + 10, y + 26, panelWidth - 20, () -> minecraft.gui.setScreen(new CatalogEditor(this, draft, this::offerForm)));
        button("Abilities", left + 10, y + 52, panelWidth - 20, this::abilities);
        // Math.toIntExact throws ArithmeticException for entries outside the int range instead of
        // wrapping them silently.
        button("HUD placement", left + 10, y + 78, panelWidth - 20, () -> form("ABILITY HUD", List.of(
                bool("Show HUD", () -> draft.hud, value -> draft.hud = value),
                number("X offset", () -> draft.hudX, value -> draft.hudX = Math.toIntExact(value)),
                number("Y offset", () -> draft.hudY, value -> draft.hudY = Math.toIntExact(value)),
                number("Icon size (8–24)", () -> draft.hudSize, value -> draft.hudSize = Math.toIntExact(value)),
                bool("Icons during gameplay", () -> draft.hudGameplayIcons, value -> draft.hudGameplayIcons = value))));
        button("Gambling button", left + 10, y + 104, panelWidth - 20, () -> minecraft.gui.setScreen(new GamblingOptions(this, draft)));
        // The label and the enabled state follow pending, and rebuildWidgets after save and
        // receive refreshes both.
        button(pending ? "Saving…" : "Save to world", left + 10, top + panelHeight - 27, 120, this::save).active = !pending;
        footer("Discard / Exit", this::onClose);
    }

    private void save() {
        try {
            // A failure in validation, serialisation or the size check is caught below and shown
            // as the note.
            draft.validate(SpShop::validItem, SpShop::validEntity);
            String json = ShopStore.JSON.toJson(draft);
            // Measured in UTF-8 bytes rather than characters, so multi-byte text counts toward the
            // limit by its encoded size.
            if (json.getBytes(StandardCharsets.UTF_8).length > ShopWire.MAX_CONFIG) {
                throw new IllegalArgumentException("Too many entries for this version");
            }
            // ShopClient.view can be replaced by a newer view while receive ignores it, so a
            // mismatch means the draft is based on stale settings.
            if (ShopClient.view.revision != revision) {
                note = "Another administrator changed settings. Reopen the editor.";
                return;
            }
            // Set before sending so that receive accepts the reply view.
            pending = true;
            ShopClient.send("save", "", 1, mode, json);
            rebuildWidgets();
        } catch (Exception exception) {
            // Cleared so the save button is enabled again and the save can be retried.
            pending = false;
            note = exception.getMessage();
            rebuildWidgets();
        }
    }

    /**
     * Edits the offer object in place; count and stock go through toIntExact, while buy and sell
     * keep the full long.
     */
    private void offerForm(ShopConfig.Offer offer) {
        form("ITEM OFFER", List.of(
                text("Variant (e.g. All / Iron)", () -> offer.variant, value -> offer.variant = value),
                number("Items per bundle (1–64)", () -> offer.count, value -> offer.count = Math.toIntExact(value)),
                number("Buy Bronze (-1 = off)", () -> offer.buy, value -> offer.buy = value),
                number("Sell Bronze (-1 = off)", () -> offer.sell, value -> offer.sell = value),
                number("Stock packs (-1 = unlimited)", () -> offer.stock, value -> offer.stock = Math.toIntExact(value)),
                text("Potion ID (empty for ordinary items)", () -> offer.potion, value -> offer.potion = value),
                bool("Enabled", () -> offer.enabled, value -> offer.enabled = value)));
    }

    private void abilities() {
        menu("ABILITIES", () -> {
            var entries = new ArrayList<Menu.Entry>();
            for (ShopConfig.Ability ability : draft.abilities) {
                entries.add(new Menu.Entry(ability.name, () -> menu(ability.name, () -> List.of(
                        new Menu.Entry("Duration prices", () -> {
                            var fields = new ArrayList<Form.Field>();
                            // planPrices slots 0 to 3 stand for 1 hour, 3 hours, 6 hours and
                            // forever, in that order.
                            String[] names = {"1 hour price (-1 = off)", "3 hours price (-1 = off)", "6 hours price (-1 = off)", "Forever price (-1 = off)"};
                            for (int index = 0; index < 4; index++) {
                                // Copied into an effectively final local so that each lambda
                                // captures its own slot.
                                int slot = index;
                                fields.add(number(names[index], () -> ability.planPrices[slot], value -> ability.planPrices[slot] = value));
                            }
                            form(ability.name + " • PRICES", fields);
                        }),
                        new Menu.Entry("Edit ability", () -> abilityForm(ability)),
                        new Menu.Entry("Delete ability offer", () -> confirmDelete(ability.name, () -> draft.abilities.remove(ability)))))));
            }
            // New abilities go into the last section, and getLast would throw on an empty list, so
            // adding is offered only when sections exist.
            if (!draft.sections.isEmpty()) {
                for (String type : ShopConfig.TYPES) {
                    // One ability per type: types already in the draft get no add entry.
                    if (draft.ability(type) != null) continue;
                    entries.add(new Menu.Entry("+ Add " + type, () -> {
                        // Starts from the default template for that type, then moves it into the
                        // last section before it is added to the draft.
                        ShopConfig.Ability created = ShopConfig.defaults().ability(type);
                        created.section = draft.sections.getLast().id;
                        draft.abilities.add(created);
                        abilityForm(created);
                    }));
                }
            }
            return entries;
        });
    }

    private void abilityForm(ShopConfig.Ability ability) {
        // Copied into a mutable list so that the fields for each type can be appended.
        var fields = new ArrayList<>(List.<Form.Field>of(
                text("Name", () -> ability.name, value -> ability.name = value),
                text("Description", () -> ability.description, value -> ability.description = value),
                text("Icon item ID", () -> ability.icon, value -> ability.icon = value),
                section(() -> ability.section, value -> ability.section = value),
                bool("Enabled", () -> ability.enabled, value -> ability.enabled = value),
                bool("Count online time only", () -> ability.onlineOnly, value -> ability.onlineOnly = value),
                bool("Allow renewal / extension", () -> ability.extend, value -> ability.extend = value)));
        // Which fields appear depends on the type; power serves as jump power, protection radius
        // or bonus chance points depending on it.
        if (ability.type.equals("vein_miner") || ability.type.equals("tree_chopper")) {
            fields.add(bool("Require sneaking", () -> ability.sneak, value -> ability.sneak = value));
            fields.add(number("Max blocks (1–64)", () -> ability.maxBlocks, value -> ability.maxBlocks = Math.toIntExact(value)));
        }
        if (ability.type.equals("vein_miner") || ability.type.equals("tree_chopper") || ability.type.equals("double_jump")) {
            fields.add(number("Cooldown seconds", () -> ability.cooldown, value -> ability.cooldown = Math.toIntExact(value)));
        }
        if (ability.type.equals("auto_smelt") || ability.type.equals("double_drop") || ability.type.equals("double_harvest") || ability.type.equals("growth_aura")) {
            fields.add(decimal("Chance %", () -> ability.chance, value -> ability.chance = value));
        }
        if (ability.type.equals("double_jump")) {
            fields.add(decimal("Jump power (0.25–2)", () -> ability.power, value -> ability.power = value));
        }
        if (ability.type.equals("creeper_ward")) {
            fields.add(decimal("Protection radius (2–16)", () -> ability.power, value -> ability.power = value));
        }
        if (ability.type.equals("luck")) {
            fields.add(decimal("Bonus chance points (0–100)", () -> ability.power, value -> ability.power = value));
        }
        form(ability.name, fields);
    }
}
