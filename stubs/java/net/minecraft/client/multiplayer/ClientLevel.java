// Stand-in for Minecraft's client level: only its registries.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;

public final class ClientLevel {
    public RegistryAccess registryAccess() { return RegistryAccess.INSTANCE; }
}
