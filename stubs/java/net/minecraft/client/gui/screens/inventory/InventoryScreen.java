// Stand-in for Minecraft's survival inventory screen (opened by the launcher's `inventory` line).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;

public class InventoryScreen extends AbstractContainerScreen<Void> {
    public InventoryScreen() { super(Component.literal("Inventory")); }
}
