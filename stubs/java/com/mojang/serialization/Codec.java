// Stand-in for DataFixerUpper's Codec: encodes through JSON, whatever the ops' format.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public interface Codec<A> {
    JsonElement write(A value);
    A read(JsonElement json);

    /** A codec from two plain functions; a thrown exception becomes an error result. */
    static <A> Codec<A> of(Function<A, JsonElement> write, Function<JsonElement, A> read) {
        return new Codec<>() {
            public JsonElement write(A value) { return write.apply(value); }
            public A read(JsonElement json) { return read.apply(json); }
        };
    }
    /**
     * A JSON number reads as a string here and a numeric string reads as an int, both of which
     * DataFixerUpper rejects.
     */
    Codec<String> STRING = of(JsonPrimitive::new, JsonElement::getAsString);
    Codec<Integer> INT = of(JsonPrimitive::new, JsonElement::getAsInt);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        try { return DataResult.success(ops.fromJson(write(input))); }
        catch (RuntimeException e) { return DataResult.error("Cannot encode: " + e.getMessage()); }
    }
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        try { return DataResult.success(read(ops.toJson(input))); }
        catch (RuntimeException e) { return DataResult.error("Cannot parse: " + e.getMessage()); }
    }
    default <S> Codec<S> xmap(Function<A, S> to, Function<S, A> from) { return of(s -> write(from.apply(s)), j -> to.apply(read(j))); }
    default Codec<List<A>> listOf() {
        return of(list -> { JsonArray a = new JsonArray(); for (A v : list) a.add(write(v)); return a; },
                json -> { List<A> l = new ArrayList<>(); for (JsonElement e : json.getAsJsonArray()) l.add(read(e)); return l; });
    }
}
