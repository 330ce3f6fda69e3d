/*
 * Wraps ServerPlayerGameMode.destroyBlock. After the normal break succeeds on a block that was not
 * air, ShopSkills.afterMine receives the player, the position, the pre-break block state and
 * whether the held tool was correct.
 */
package dev.ralvifen.spshop.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ralvifen.spshop.ShopSkills;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Wraps the server-side block break and reports successful mines to ShopSkills. */
@Mixin(ServerPlayerGameMode.class)
public abstract class MiningMixin {
	@Shadow protected ServerLevel level;
	@Shadow protected ServerPlayer player;

	@WrapMethod(method = "destroyBlock")
	private boolean shop$mine(BlockPos pos, Operation<Boolean> original) {
		// The state and the tool check are captured before the original call, because breaking
		// replaces the block, and afterwards both would describe the emptied position.
		BlockState state = level.getBlockState(pos);
		boolean correctTool = player.hasCorrectToolForDrops(state);
		boolean result = original.call(pos);
		// A false result means the break did not happen, so nothing is reported. The air test uses
		// the pre-break state.
		if (result && !state.isAir()) ShopSkills.afterMine(player, pos, state, correctTool);
		return result;
	}
}
