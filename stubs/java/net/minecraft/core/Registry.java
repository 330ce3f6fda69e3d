// Stand-in for Minecraft's Registry: ids and values from plain lists; unknown ids are refused.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Registry<T> implements Iterable<T>, HolderLookup.RegistryLookup<T> {
    private final ResourceKey<Registry<T>> key;
    private final Identifier fallback;
    /** Loads the class holding the entries (class loading makes this safe to call any number of times). */
    private final Runnable bootstrap;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<Registry<T>> key, String fallback, Runnable bootstrap) {
        this.key = key; this.fallback = fallback == null ? null : Identifier.parse(fallback); this.bootstrap = bootstrap;
    }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        if (registry.byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id);
        registry.byId.put(id, new Holder.Reference<>(ResourceKey.create(registry.key, id), value));
        registry.byValue.put(value, id); return value;
    }
    public ResourceKey<Registry<T>> key() { return key; }
    public boolean containsKey(Identifier id) { bootstrap.run(); return byId.containsKey(id); }
    /** The value, or the default entry (air) for an unknown id; null when the registry has no default. */
    public T getValue(Identifier id) {
        bootstrap.run(); var ref = byId.get(fallback == null || byId.containsKey(id) ? id : fallback);
        return ref == null ? null : ref.value();
    }
    public Identifier getKey(T value) { bootstrap.run(); Identifier id = byValue.get(value); return id != null ? id : fallback; }
    public Optional<Holder.Reference<T>> get(Identifier id) { bootstrap.run(); return Optional.ofNullable(byId.get(id)); }
    public Holder.Reference<T> getOrThrow(ResourceKey<T> key) { return get(key.identifier()).orElseThrow(() -> new IllegalStateException("Missing " + key.identifier())); }
    public Iterator<T> iterator() { bootstrap.run(); return byId.values().stream().map(Holder.Reference::value).iterator(); }
}
