// Stand-in for Fabric Loader's FabricLoader: config folder of the run, loaded mods from the launcher's discovery.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import net.fabricmc.loader.impl.Mods;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    /** Set by the launcher to <run>/config. */
    public Path configDir = Path.of("run", "config");

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getConfigDir() { return configDir; }

    public boolean isModLoaded(String id) { return Mods.loaded().stream().anyMatch(m -> m.id().equals(id)); }
}
