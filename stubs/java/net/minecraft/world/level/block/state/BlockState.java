// Stand-in for Minecraft's BlockState: a block and its age (0 for blocks without one).
package net.minecraft.world.level.block.state;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public record BlockState(Block getBlock, int age) {
    public boolean isAir() { return getBlock.isAir(); }
    public boolean is(Block block) { return getBlock == block; }
    public boolean is(TagKey<Block> tag) { return tag.contains(BuiltInRegistries.BLOCK.getKey(getBlock)); }
    public boolean hasBlockEntity() { return getBlock.hasBlockEntity(); }
    public boolean requiresCorrectToolForDrops() { return getBlock.requiredTier() >= 0; }
    /**
     * Returns age for any property, unlike Minecraft, which throws for a property the state lacks.
     */
    public Integer getValue(IntegerProperty property) { return age; }
    public BlockState setValue(IntegerProperty property, int value) {
        if (value < property.min() || value > property.max()) throw new IllegalArgumentException(property.name() + " out of range: " + value);
        return new BlockState(getBlock, value);
    }
}
