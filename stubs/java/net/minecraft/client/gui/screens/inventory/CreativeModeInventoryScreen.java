// Stand-in for Minecraft's creative inventory screen (opened by the launcher's `inventory` line in Creative).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<Void> {
    public CreativeModeInventoryScreen() { super(Component.literal("Creative Inventory")); }
}
