// Stand-in for Minecraft's GameType (game modes and the abilities each grants).
package net.minecraft.world.level;

import java.util.Locale;
import net.minecraft.world.entity.player.Abilities;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public String getName() { return name().toLowerCase(Locale.ROOT); }

    public static GameType byName(String name) {
        for (GameType t : values()) if (t.getName().equals(name)) return t;
        return null;
    }

    /**
     * Sets only mayfly, instabuild and flying; Minecraft also sets invulnerable and mayBuild.
     */
    public void updatePlayerAbilities(Abilities a) {
        a.mayfly = this == CREATIVE || this == SPECTATOR;
        a.instabuild = this == CREATIVE;
        a.flying = this == SPECTATOR || a.flying && a.mayfly;
    }
}
