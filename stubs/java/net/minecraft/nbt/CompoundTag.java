// Stand-in for Minecraft's CompoundTag, kept as a JSON object.
package net.minecraft.nbt;

import com.google.gson.JsonObject;

public final class CompoundTag {
    private final JsonObject data;
    public CompoundTag() { this(new JsonObject()); }
    private CompoundTag(JsonObject data) { this.data = data; }
    public static CompoundTag fromJson(JsonObject json) { return new CompoundTag(json.deepCopy()); }
    public JsonObject toJson() { return data.deepCopy(); }
    public CompoundTag copy() { return fromJson(data); }
    public void putString(String key, String value) { data.addProperty(key, value); }
    public String getStringOr(String key, String fallback) {
        var v = data.get(key); return v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() ? v.getAsString() : fallback;
    }
    /**
     * Only a JSON boolean counts; Minecraft stores booleans as byte tags and reads any numeric tag
     * as true when nonzero.
     */
    public boolean getBooleanOr(String key, boolean fallback) {
        var v = data.get(key); return v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean() ? v.getAsBoolean() : fallback;
    }
    @Override public boolean equals(Object o) { return o instanceof CompoundTag t && t.data.equals(data); }
    @Override public int hashCode() { return data.hashCode(); }
    @Override public String toString() { return data.toString(); }
}
