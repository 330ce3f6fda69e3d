// Stand-in for Minecraft's integrated server: one overworld, a player list, Brigadier commands, and the Fabric events it fires.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.nio.file.Path;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path runDir;
    private final PlayerList playerList = new PlayerList(this);
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final RecipeManager recipeManager = new RecipeManager();
    private ServerLevel overworld;
    private Thread thread;
    private int tickCount;

    public MinecraftServer(Path runDir) { this.runDir = runDir; }

    /** Creates the overworld, registers vanilla then mod commands, fires SERVER_STARTED. */
    public void start() {
        thread = Thread.currentThread();
        overworld = new ServerLevel(this);
        Commands.registerVanilla(dispatcher);
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, registryAccess(), null);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    public void tickServer() {
        tickCount++;
        overworld.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Fires SERVER_STOPPING, disconnects (and so saves) every player, fires SERVER_STOPPED. */
    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        for (ServerPlayer p : playerList.getPlayers().toArray(new ServerPlayer[0])) disconnect(p);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    /** Loads (or creates) the named player, puts it online and fires JOIN; an online player is returned as is. */
    public ServerPlayer join(String name) {
        ServerPlayer online = playerList.getPlayerByName(name);
        if (online != null) return online;
        ServerPlayer p = playerList.load(name);
        p.connection = new ServerGamePacketListenerImpl(p);
        playerList.add(p);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(p.connection, null, this);
        return p;
    }

    /** Saves the player, fires DISCONNECT and takes it offline. */
    public void disconnect(ServerPlayer p) {
        playerList.save(p);
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(p.connection, this);
        playerList.remove(p);
    }

    /** Runs a command line (without the slash); failures are reported to the source. */
    public int runCommand(CommandSourceStack source, String command) {
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
        return 0;
    }

    /** The console as a command source. */
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, null); }

    public int getTickCount() { return tickCount; }
    public PlayerList getPlayerList() { return playerList; }
    public ServerLevel overworld() { return overworld; }
    public RegistryAccess registryAccess() { return RegistryAccess.INSTANCE; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public boolean isSameThread() { return Thread.currentThread() == thread; }
    public Path getWorldPath(LevelResource resource) { return runDir.resolve("world").resolve(resource.id()).normalize(); }
}
