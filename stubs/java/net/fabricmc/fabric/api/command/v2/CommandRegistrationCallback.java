// Stand-in for Fabric API's command registration event, fired by the stand-in MinecraftServer.start().
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.commands.CommandSourceStack;

public interface CommandRegistrationCallback {
    // registryAccess and environment are unused by the mod; the server may pass null.
    void register(CommandDispatcher<CommandSourceStack> dispatcher, Object registryAccess, Object environment);

    Event<CommandRegistrationCallback> EVENT = new Event<>(ls -> (d, r, e) -> ls.forEach(l -> l.register(d, r, e)));
}
