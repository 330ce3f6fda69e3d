// Stand-in for Minecraft's player Abilities (flight and creative flags).
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying, mayfly, instabuild;
}
