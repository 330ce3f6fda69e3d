// Stand-in for Minecraft's tooltip line: just its text.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.util.FormattedCharSequence;

public record ClientTooltipComponent(FormattedCharSequence text) {
    public static ClientTooltipComponent create(FormattedCharSequence text) { return new ClientTooltipComponent(text); }
}
