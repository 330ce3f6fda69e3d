// Stand-in for Fabric Loader's mod discovery: every fabric.mod.json on the class path plus the stand-in mods in standin-mods.json.
package net.fabricmc.loader.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Mods {
    public record Mod(String id, List<String> mixins, List<String> main, List<String> client) {}

    private static List<Mod> all;

    /** The loaded mods: stand-in mods first, then each fabric.mod.json; minecraft_mmorpg is left out when -Dspshop.noMmorpg=true. */
    public static synchronized List<Mod> loaded() {
        if (all == null) {
            all = new ArrayList<>();
            for (String resource : List.of("standin-mods.json", "fabric.mod.json")) {
                try {
                    for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources(resource))) {
                        try (InputStream in = url.openStream()) {
                            JsonElement json = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                            for (JsonElement mod : json.isJsonArray() ? json.getAsJsonArray() : List.of(json)) all.add(parse(mod.getAsJsonObject()));
                        }
                    }
                } catch (java.io.IOException e) { throw new IllegalStateException("Cannot read " + resource, e); }
            }
        }
        return all.stream().filter(m -> !(m.id.equals("minecraft_mmorpg") && Boolean.getBoolean("spshop.noMmorpg"))).toList();
    }

    /**
     * Only id, mixins and the main and client entrypoints are read, and each entry must be a plain
     * string, since an object entry throws here. Fabric Loader also accepts object entries and
     * checks versions and dependencies.
     */
    private static Mod parse(JsonObject o) {
        JsonObject entry = o.has("entrypoints") ? o.getAsJsonObject("entrypoints") : new JsonObject();
        return new Mod(o.get("id").getAsString(), strings(o.getAsJsonArray("mixins")), strings(entry.getAsJsonArray("main")), strings(entry.getAsJsonArray("client")));
    }

    private static List<String> strings(JsonArray a) {
        List<String> out = new ArrayList<>();
        if (a != null) a.forEach(e -> out.add(e.getAsString()));
        return out;
    }

    private Mods() {}
}
