/*
 * Hooks the six-argument Block.getDrops overload at every return point and swaps its list for the
 * list ShopSkills.drops builds from the same state, level, position, entity and tool. Block entity
 * is passed to the hook but not on to ShopSkills.
 */
package dev.ralvifen.spshop.mixin;

import dev.ralvifen.spshop.ShopSkills;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Passes every block's drops through ShopSkills, for double drop, auto smelt and double harvest. */
@Mixin(Block.class)
public abstract class DropsMixin {
	@Inject(method = "getDrops(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;"
			+ "Lnet/minecraft/world/level/block/entity/BlockEntity;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/item/ItemInstance;)Ljava/util/List;", at = @At("RETURN"), cancellable = true)
	private static void shop$drops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemInstance tool, CallbackInfoReturnable<List<ItemStack>> cir) {
		// The vanilla list goes in as the last argument, and whatever ShopSkills returns becomes
		// the result unchanged.
		cir.setReturnValue(ShopSkills.drops(state, level, pos, entity, tool, cir.getReturnValue()));
	}
}
