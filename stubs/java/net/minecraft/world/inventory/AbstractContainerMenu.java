// Stand-in for Minecraft's AbstractContainerMenu (an open menu; a player's own is inventoryMenu).
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    /** Nothing to send: the stand-in client reads the server player's slots directly. */
    public void broadcastChanges() {}
}
