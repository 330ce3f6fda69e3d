// Stand-in for Fabric API's server tick events, fired by the stand-in MinecraftServer.tickServer().
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerTickEvents {
    public interface EndTick { void onEndTick(MinecraftServer server); }

    public static final Event<EndTick> END_SERVER_TICK = new Event<>(ls -> s -> ls.forEach(l -> l.onEndTick(s)));
}
