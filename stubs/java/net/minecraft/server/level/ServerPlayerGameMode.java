// Stand-in for Minecraft's ServerPlayerGameMode: the player's game mode and server-side block breaking.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class ServerPlayerGameMode {
    protected ServerLevel level;
    protected ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
        this.level = player.level();
        gameModeForPlayer.updatePlayerAbilities(player.getAbilities());
    }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }
    public boolean isCreative() { return gameModeForPlayer == GameType.CREATIVE; }

    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) return false;
        gameModeForPlayer = type;
        type.updatePlayerAbilities(player.getAbilities());
        player.onUpdateAbilities();
        return true;
    }

    /** Breaks the block: air is set, the tool wears by 1 and, with the right tool outside Creative, the drops spawn. */
    public boolean destroyBlock(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || player.isSpectator() || gameModeForPlayer == GameType.ADVENTURE) return false;
        boolean drops = !isCreative() && player.hasCorrectToolForDrops(state);
        ItemStack tool = player.getMainHandItem(), used = tool.copy();
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        if (isCreative()) return true;
        // Wear here is always exactly 1 per broken block, with no Unbreaking roll and even for
        // blocks that break instantly, unlike Minecraft, where instantly broken blocks cost no
        // durability.
        if (tool.isDamageableItem()) {
            if (tool.getDamageValue() + 1 >= tool.getMaxDamage()) tool.shrink(1);
            else tool.setDamageValue(tool.getDamageValue() + 1);
        }
        if (drops) for (ItemStack s : Block.getDrops(state, level, pos, null, player, used))
            level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, s));
        return true;
    }
}
