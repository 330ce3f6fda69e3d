// Stand-in for Minecraft's SynchedEntityData: an entity's keyed values (no syncing).
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

public final class SynchedEntityData {
    private final Map<EntityDataAccessor<?>, Object> values = new HashMap<>();
    public <T> void set(EntityDataAccessor<T> key, T value) { values.put(key, value); }
    @SuppressWarnings("unchecked") public <T> T get(EntityDataAccessor<T> key) { return (T) values.get(key); }
}
