/*
 * At the end of ServerPlayer.restoreFrom, copies every inventory slot and the selected slot from
 * the dead player onto the new one, but only when the keep-inventory tag set at death is present.
 */
package dev.ralvifen.spshop.mixin;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Keep Inventory: copy the kept inventory from the dead player onto the respawned one. */
@Mixin(ServerPlayer.class)
public abstract class RespawnMixin {
	@Inject(method = "restoreFrom", at = @At("TAIL"))
	private void spShopRestore(ServerPlayer old, boolean alive, CallbackInfo ci) {
		// alive is true for non-death copies, which are left alone. The remove call both tests for
		// the tag and consumes it on the old player.
		if (alive || !old.entityTags().remove("sp_shop.keep_inventory")) return;
		ServerPlayer player = (ServerPlayer) (Object) this;
		for (int i = 0; i < old.getInventory().getContainerSize(); i++) {
			// Each stack is copied, so the two players never share ItemStack instances.
			player.getInventory().setItem(i, old.getInventory().getItem(i).copy());
		}
		player.getInventory().setSelectedSlot(old.getInventory().getSelectedSlot());
		old.getInventory().clearContent();
		// The tag is also removed from the new player, so the marker does not outlive this
		// respawn.
		player.entityTags().remove("sp_shop.keep_inventory");
	}
}
