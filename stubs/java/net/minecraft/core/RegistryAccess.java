// Stand-in for Minecraft's RegistryAccess: the one set of (built-in) registries.
package net.minecraft.core;

public final class RegistryAccess implements HolderLookup.Provider {
    public static final RegistryAccess INSTANCE = new RegistryAccess();
    private RegistryAccess() {}
}
