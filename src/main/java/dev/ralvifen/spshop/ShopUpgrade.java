/*
 * Migrates a ShopConfig in place by version step. Each method checks its version field and returns
 * false if its step is already applied; otherwise it mutates the config, raises the field and
 * returns true. upgrade must run before utilitySkills, because once utilitySkills sets
 * featureVersion to 4, upgrade (which needs a value below 3) is skipped.
 */
package dev.ralvifen.spshop;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class ShopUpgrade {
    public static boolean utilitySkills(ShopConfig c) {
        if (c.featureVersion >= 4) return false;
        ShopConfig.Section section = c.sections.stream()
                .filter(s -> s.id.equals("abilities")).findFirst().orElse(null);
        // The four abilities are added from the defaults only when an "abilities" section exists
        // and the config lacks them. The version moves to 4 either way.
        if (section != null) for (String type : List.of("night_vision", "creeper_ward", "enderman_peace", "water_breathing")) {
            if (c.ability(type) == null) c.abilities.add(ShopConfig.defaults().ability(type));
        }
        c.featureVersion = 4;
        return true;
    }
    public static boolean compactHud(ShopConfig c) {
        if (c.hudLayoutVersion >= 1) return false;
        // Caps hudSize at 12, so a larger size shrinks to 12 and a smaller one stays.
        c.hudSize = Math.min(c.hudSize, 12); c.hudInventoryOnly = true; c.hudLayoutVersion = 1; return true;
    }
    public static boolean upgrade(ShopConfig c) {
        if (c.featureVersion >= 3) return false;
        for (ShopConfig.Offer o : c.offers) {
            ShopCatalog.Group g = ShopCatalog.group(o);
            o.group = g.row(); o.variant = g.variant();
            ShopConfig.Category cat = c.category(o.section, o.category);
            if (cat == null) { cat = new ShopConfig.Category(); cat.section = o.section; cat.name = o.category; c.categories.add(cat); }
            if (!cat.groups.contains(o.group)) cat.groups.add(o.group);
        }
        List<String> order = List.of("Equipment", "Colored Blocks", "Functional Blocks", "Food", "Resources");
        // Categories named in the list take their list position; any others get index 5 and, since
        // List.sort is stable, keep their relative order after them.
        c.categories.sort(Comparator.comparingInt(cat -> { int i = order.indexOf(cat.name); return i < 0 ? order.size() : i; }));
        for (ShopConfig.Category cat : c.categories) {
            var sorted = new ArrayList<String>();
            // Rows known to the catalog's order come first, then the category's other rows in
            // their existing order.
            for (String row : ShopCatalog.rowOrder(cat.name)) if (cat.groups.contains(row)) sorted.add(row);
            for (String row : cat.groups) if (!sorted.contains(row)) sorted.add(row);
            cat.groups = sorted;
        }
        // Missing plan prices become base, 3x, 6x and 24x the base, each capped at 1e9, with the
        // last plan at base when permanent. A base of 50000 gives 50000, 150000, 300000 and
        // 1200000.
        for (ShopConfig.Ability a : c.abilities) if (a.planPrices == null) a.planPrices = new long[] {
                a.price, Math.min(1000000000L, a.price * 3L), Math.min(1000000000L, a.price * 6L),
                a.permanent ? a.price : Math.min(1000000000L, a.price * 24L)
        };
        c.featureVersion = 3;
        return true;
    }
}
