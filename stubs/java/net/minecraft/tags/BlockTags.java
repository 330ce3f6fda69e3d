// Stand-in for Minecraft's BlockTags (plain member lists).
package net.minecraft.tags;

import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BlockTags {
    /**
     * Only _log ids here, unlike Minecraft's tag, which adds stems.
     */
    public static final TagKey<Block> LOGS = new TagKey<>(Identifier.parse("logs"), of("_log"));
    public static final TagKey<Block> LEAVES = new TagKey<>(Identifier.parse("leaves"), of("_leaves"));
    private static Set<String> of(String suffix) { return Blocks.WOODS.stream().map(w -> "minecraft:" + w + suffix).collect(Collectors.toSet()); }
    private BlockTags() {}
}
