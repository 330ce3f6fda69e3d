// Stand-in for DataFixerUpper's JsonOps (Gson's JsonElement as the format).
package com.mojang.serialization;

import com.google.gson.JsonElement;

public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();
    public JsonElement toJson(JsonElement value) { return value; }
    public JsonElement fromJson(JsonElement json) { return json; }
}
