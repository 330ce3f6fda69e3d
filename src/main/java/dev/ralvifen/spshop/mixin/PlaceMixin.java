/*
 * After a BlockItem placement, adds the placed position to the store's placedOres set. This
 * happens only when the placement consumed the action on a server level and the resulting block
 * passes ShopSkills.ore. Entries are keyed by ShopSkills.key from the level and position.
 */
package dev.ralvifen.spshop.mixin;

import dev.ralvifen.spshop.ShopSkills;
import dev.ralvifen.spshop.ShopStore;
import dev.ralvifen.spshop.SpShop;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Remember player-placed ores. */
@Mixin(BlockItem.class)
public class PlaceMixin {
	@Inject(method = "place", at = @At("RETURN"))
	private void shop$placed(BlockPlaceContext ctx, CallbackInfoReturnable<InteractionResult> cir) {
		// The block state is read after placement, so it is the block just placed. Client levels
		// fail the ServerLevel test, so only the server records placements.
		if (cir.getReturnValue().consumesAction()
				&& ctx.getLevel() instanceof ServerLevel level
				&& ShopSkills.ore(level.getBlockState(ctx.getClickedPos()))) {
			ShopStore store = SpShop.store(level.getServer());
			// When the store is null, the placement is silently not remembered.
			if (store != null) store.data.placedOres.add(ShopSkills.key(level, ctx.getClickedPos()));
		}
	}
}
