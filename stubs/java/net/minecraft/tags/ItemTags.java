// Stand-in for Minecraft's ItemTags (plain member lists).
package net.minecraft.tags;

import java.util.stream.Collectors;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class ItemTags {
    /**
     * Membership is a fixed set here; Minecraft fills tags from data packs.
     */
    public static final TagKey<Item> AXES = new TagKey<>(Identifier.parse("axes"),
            Items.TOOL_MATERIALS.stream().map(m -> "minecraft:" + m + "_axe").collect(Collectors.toSet()));
    private ItemTags() {}
}
