/*
 * Before each tick and before any explosion, asks ShopSkills whether this Creeper is warded and,
 * if it is, resets its fuse. The explosion hook also cancels the blast.
 */
package dev.ralvifen.spshop.mixin;

import dev.ralvifen.spshop.ShopSkills;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.monster.Creeper;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Warded Creepers are kept defused every tick and never explode. */
@Mixin(Creeper.class)
public abstract class CreeperWardMixin {
	@Shadow private int swell;
	@Shadow private int oldSwell;
	@Shadow @Final private static EntityDataAccessor<Boolean> DATA_IS_IGNITED;

	/**
	 * Zeroes both the current and previous swell, turns the swell direction negative and clears
	 * the ignited flag, so an ignition does not re-arm the fuse on the next tick.
	 */
	private void spShopDefuse() {
		Creeper c = (Creeper) (Object) this;
		this.swell = 0;
		this.oldSwell = 0;
		c.setSwellDir(-1);
		c.getEntityData().set(DATA_IS_IGNITED, false);
	}

	@Inject(method = "tick", at = @At("HEAD"))
	private void spShopTick(CallbackInfo ci) {
		if (ShopSkills.wardsCreeper((Creeper) (Object) this)) spShopDefuse();
	}

	/**
	 * Runs at HEAD so a creeper that became warded mid-swell is still stopped; cancel skips the
	 * whole explosion method.
	 */
	@Inject(method = "explodeCreeper", at = @At("HEAD"), cancellable = true)
	private void spShopExplosion(CallbackInfo ci) {
		if (ShopSkills.wardsCreeper((Creeper) (Object) this)) {
			spShopDefuse();
			ci.cancel();
		}
	}
}
