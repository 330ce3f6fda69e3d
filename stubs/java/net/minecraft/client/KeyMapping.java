// Stand-in for Minecraft's KeyMapping: a held flag the launcher sets.
package net.minecraft.client;

public final class KeyMapping {
    private boolean down;

    public boolean isDown() { return down; }

    public void setDown(boolean down) { this.down = down; }
}
