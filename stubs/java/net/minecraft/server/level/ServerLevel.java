// Stand-in for Minecraft's ServerLevel: the server's single level; ticks game time and every entity.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    public void removeEntity(Entity entity) { entities.remove(entity); }

    public void tick() {
        gameTime++;
        for (Entity e : entities.toArray(new Entity[0])) if (!e.isRemoved()) e.tick();
        entities.removeIf(Entity::isRemoved);
    }
}
