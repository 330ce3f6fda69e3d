// Stand-in for DataFixerUpper's DynamicOps: a format that converts to and from JSON.
package com.mojang.serialization;

import com.google.gson.JsonElement;

public interface DynamicOps<T> {
    JsonElement toJson(T value);
    T fromJson(JsonElement json);
}
