// Stand-in for Minecraft's CropBlock: a block whose age grows up to a maximum.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class CropBlock extends Block {
    private final int maxAge;
    public CropBlock(int maxAge) { this.maxAge = maxAge; }
    public int getAge(BlockState state) { return state.age(); }
    public boolean isMaxAge(BlockState state) { return state.age() >= maxAge; }
    public BlockState getStateForAge(int age) { return new BlockState(this, Math.min(age, maxAge)); }
}
