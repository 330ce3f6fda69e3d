// Stand-in for Minecraft's client options: only the jump key.
package net.minecraft.client;

public final class Options {
    public final KeyMapping keyJump = new KeyMapping();
}
