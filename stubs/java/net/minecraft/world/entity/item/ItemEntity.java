// Stand-in for Minecraft's ItemEntity: a dropped stack that a nearby living player picks up once its delay ran out.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    public int pickupDelay = 10;
    private final ItemStack item;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(level);
        setPos(x, y, z);
        this.item = item;
    }

    public ItemStack getItem() { return item; }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0) { pickupDelay--; return; }
        for (Player p : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(1))) {
            if (p.isAlive() && !p.isSpectator()) p.getInventory().add(item);
        }
        if (item.isEmpty()) discard();
    }
}
