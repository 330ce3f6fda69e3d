// Stand-in for Minecraft's RegistryOps: a format bound to the registries (all built in here).
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.mojang.serialization.DynamicOps;

public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    public RegistryOps(DynamicOps<T> delegate) { this.delegate = delegate; }
    public JsonElement toJson(T value) { return delegate.toJson(value); }
    public T fromJson(JsonElement json) { return delegate.fromJson(json); }
}
