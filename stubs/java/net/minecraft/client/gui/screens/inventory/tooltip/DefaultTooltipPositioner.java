// Stand-in for Minecraft's default tooltip positioner (nothing is positioned).
package net.minecraft.client.gui.screens.inventory.tooltip;

public final class DefaultTooltipPositioner {
    public static final DefaultTooltipPositioner INSTANCE = new DefaultTooltipPositioner();
}
