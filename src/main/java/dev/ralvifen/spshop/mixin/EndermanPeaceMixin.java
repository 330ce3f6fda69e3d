/*
 * Forces the Enderman stare check to return false for server players whose enderman_peace skill
 * ShopSkills reports as active, so their gaze never counts as staring.
 */
package dev.ralvifen.spshop.mixin;

import dev.ralvifen.spshop.ShopSkills;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Enderman;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Players with Enderman Peace active never count as staring at an Enderman. */
@Mixin(Enderman.class)
public abstract class EndermanPeaceMixin {
	@Inject(method = "isBeingStaredBy", at = @At("HEAD"), cancellable = true)
	private void spShopStare(Player player, CallbackInfoReturnable<Boolean> cir) {
		// Client-side Player instances fail the ServerPlayer test, so only server checks are
		// overridden. A null from ShopSkills.active leaves the vanilla stare logic to run.
		if (player instanceof ServerPlayer p && ShopSkills.active(p, "enderman_peace") != null) {
			cir.setReturnValue(false);
		}
	}
}
