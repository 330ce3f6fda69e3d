package dev.ralvifen.spshop.mixin;

import dev.ralvifen.spshop.ShopSkills;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Cancels dropEquipment for owners of Keep Inventory and tags them so the respawn hook copies the inventory over. */
@Mixin(Player.class)
public abstract class KeepInventoryMixin {
	@Inject(method = "dropEquipment", at = @At("HEAD"), cancellable = true)
	private void spShopKeep(ServerLevel level, CallbackInfo ci) {
		// Uses owned() rather than active(), so owning the skill is enough to keep items.
		if ((Object) this instanceof ServerPlayer p && ShopSkills.owned(p, "keep_inventory") != null) {
			// This tag is the only link to RespawnMixin, which consumes it when copying the
			// inventory.
			p.entityTags().add("sp_shop.keep_inventory");
			ci.cancel();
		}
	}
}
