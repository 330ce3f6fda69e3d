// Stand-in for Fabric Loader's launcher: runs the mods' entrypoints, the integrated server and one client, driven by typed lines.
package net.fabricmc.loader.impl;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.impl.Connection;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

/**
 * Fabric Loader's launcher loads the mods and then hands control to Minecraft. This one runs every
 * main entrypoint and then every client entrypoint, once per JVM. It then starts a server on the
 * run folder, joins one player and drives commands, screen clicks and ticks from typed lines.
 */
public final class Launcher {
    private static boolean initialised;
    private static Game current;

    /** args[0]: the run folder (world + config), default "run". Reads typed lines from stdin until `quit` or end of input. */
    public static void main(String[] args) throws Exception {
        Game game = start(Path.of(args.length > 0 ? args[0] : "run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !game.stopped && (line = in.readLine()) != null; ) {
            System.out.println("> " + line);
            game.line(line);
        }
        if (!game.stopped) game.stop();
    }

    /** Creates the entrypoints (once per JVM), stops a game still running, starts a server on runDir and joins "Player". */
    public static synchronized Game start(Path runDir) throws ReflectiveOperationException {
        if (current != null) current.stop();
        FabricLoader.getInstance().configDir = runDir.resolve("config");
        if (!initialised) {
            initialised = true;
            List<Mods.Mod> mods = Mods.loaded();
            for (Mods.Mod mod : mods) for (String main : mod.main()) ((ModInitializer) create(main)).onInitialize();
            for (Mods.Mod mod : mods) for (String client : mod.client()) ((ClientModInitializer) create(client)).onInitializeClient();
        }
        MinecraftServer server = new MinecraftServer(runDir);
        server.start();
        current = new Game(server);
        current.connect("Player");
        return current;
    }

    /**
     * Entrypoints are built only through a no-argument constructor; Fabric Loader's default
     * adapter also takes static field or method references written as Class::member.
     */
    private static Object create(String name) throws ReflectiveOperationException {
        return Class.forName(name).getDeclaredConstructor().newInstance();
    }

    /** One running server with the client connected as one player. */
    public static final class Game {
        private final MinecraftServer server;
        private final Minecraft mc = Minecraft.getInstance();
        private boolean stopped;

        private Game(MinecraftServer server) { this.server = server; }

        public MinecraftServer server() { return server; }

        /** The connected player as the server holds it now. */
        public ServerPlayer player() { return Connection.player(); }

        /** Runs one typed line and returns what it printed (it is printed to stdout as well). */
        public String line(String typed) {
            PrintStream out = System.out;
            ByteArrayOutputStream captured = new ByteArrayOutputStream();
            System.setOut(new PrintStream(new OutputStream() {
                @Override public void write(int b) { out.write(b); captured.write(b); }
                @Override public void write(byte[] b, int off, int len) { out.write(b, off, len); captured.write(b, off, len); }
            }, true, StandardCharsets.UTF_8));
            try {
                run(typed.strip());
                // Payloads sent while the line ran are delivered here, in this thread, rather than
                // over a network connection as in Minecraft.
                Connection.flush();
                chat();
            } catch (Usage e) {
                System.out.println("! " + e.getMessage());
            } catch (RuntimeException e) {
                System.out.println("! " + e);
                e.printStackTrace();
            } finally {
                System.out.flush();
                System.setOut(out);
            }
            return captured.toString(StandardCharsets.UTF_8);
        }

        private void run(String typed) {
            String[] words = typed.split(" ", 3);
            Screen screen = mc.gui.screen();
            switch (words[0]) {
                case "" -> {}
                case "console" -> server.runCommand(server.createCommandSourceStack(), typed.substring(7).strip().replaceFirst("^/", ""));
                case "screen" -> System.out.print(screen == null ? hud() : describe(screen));
                case "click" -> {
                    GuiEventListener widget = widget(screen, words);
                    if (widget instanceof AbstractWidget w && (!w.active || !w.visible)) System.out.println("Widget " + words[1] + " is inactive");
                    else if (widget instanceof Button b) b.onPress();
                    else screen.setFocused(widget);
                }
                case "type" -> {
                    if (!(widget(screen, words) instanceof EditBox box)) throw new Usage("Widget " + words[1] + " is not an edit box");
                    if (!box.active || !box.visible) { System.out.println("Widget " + words[1] + " is inactive"); return; }
                    screen.setFocused(box);
                    box.setValue(words.length > 2 ? words[2] : "");
                }
                case "close" -> { if (screen == null) System.out.println("No screen is open"); else screen.onClose(); }
                case "tick" -> { for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) tick(); }
                case "jump" -> { // key held one tick, released the next; no gravity here, so the player stays airborne until `land`
                    player().setOnGround(false);
                    mc.options.keyJump.setDown(true);
                    tick();
                    mc.options.keyJump.setDown(false);
                    tick();
                }
                case "land" -> player().setOnGround(true);
                case "inventory" -> mc.gui.setScreen(player().isCreative() ? new CreativeModeInventoryScreen() : new InventoryScreen());
                case "login" -> {
                    if (words.length < 2) throw new Usage("login NAME");
                    disconnect();
                    connect(words[1]);
                }
                case "quit" -> stop();
                default -> {
                    if (!typed.startsWith("/")) throw new Usage("Unknown line: " + typed);
                    mc.player.connection.sendCommand(typed.substring(1));
                }
            }
        }

        private static GuiEventListener widget(Screen screen, String[] words) {
            if (screen == null) throw new Usage("No screen is open");
            try { return screen.children().get(Integer.parseInt(words[1])); }
            catch (RuntimeException e) { throw new Usage("No widget " + (words.length > 1 ? words[1] : "given")); }
        }

        /** One game tick: server, client and screen. */
        public void tick() {
            // Minecraft ticks the integrated server on its own thread. Here the server and the
            // client tick one after the other, with queued payloads delivered between them and
            // after, so the client gets this tick's server payloads before its own tick events
            // run.
            server.tickServer();
            Connection.flush();
            if (mc.gui.screen() != null) mc.gui.screen().tick();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
            Connection.flush();
            chat();
        }

        private String describe(Screen screen) {
            StringBuilder s = new StringBuilder("Screen: " + screen.getTitle().getString() + " (" + screen.getClass().getSimpleName() + ")\n");
            List<GuiEventListener> children = screen.children();
            for (int i = 0; i < children.size(); i++) {
                if (!(children.get(i) instanceof AbstractWidget w)) continue;
                s.append("  [").append(i).append("] ").append(w instanceof EditBox ? "edit" : "button").append(" \"").append(w.getMessage().getString()).append('"');
                if (w instanceof EditBox box) s.append(" = \"").append(box.getValue()).append('"');
                if (!w.active) s.append(" (inactive)");
                if (!w.visible) s.append(" (hidden)");
                s.append('\n');
            }
            GuiGraphicsExtractor g = new GuiGraphicsExtractor();
            // Drawn with the mouse at (-1, -1) and a zero partial tick, instead of the cursor
            // position and frame timing Minecraft passes.
            screen.extractRenderState(g, -1, -1, 0);
            ScreenEvents.afterExtract(screen).invoker().afterExtract(screen, g, -1, -1, 0);
            for (String text : g.strings) if (!text.isBlank()) s.append("  | ").append(text).append('\n');
            if (!g.items.isEmpty()) { s.append("  items:"); g.items.forEach(item -> s.append(" [").append(item.getHoverName().getString()).append(']')); s.append('\n'); }
            return s.toString();
        }

        private String hud() {
            StringBuilder s = new StringBuilder("HUD (no screen open)\n");
            for (Map.Entry<Identifier, HudElement> e : HudElementRegistry.ELEMENTS.entrySet()) {
                GuiGraphicsExtractor g = new GuiGraphicsExtractor();
                e.getValue().extractRenderState(g, 0);
                s.append("  ").append(e.getKey()).append(':');
                g.items.forEach(item -> s.append(" [").append(item.getHoverName().getString()).append(']'));
                s.append('\n');
                for (String text : g.strings) if (!text.isBlank()) s.append("  | ").append(text).append('\n');
            }
            return s.toString();
        }

        /** Prints and clears the chat the connected player received. */
        private void chat() {
            ServerPlayer p = player();
            if (p == null) return;
            for (Component message : List.copyOf(p.chat)) System.out.println("[chat] " + message.getString());
            p.chat.clear();
        }

        private void connect(String name) {
            mc.gui.setScreen(null);
            mc.options.keyJump.setDown(false);
            Connection.server = server;
            Connection.uuid = PlayerList.uuidOf(name);
            mc.player = new LocalPlayer(Connection.uuid);
            mc.level = new ClientLevel();
            server.join(name);
            Connection.flush();
            chat();
            System.out.println("Joined as " + name);
        }

        private void disconnect() {
            var handler = mc.getConnection();
            ServerPlayer p = player();
            mc.gui.setScreen(null);
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, mc);
            mc.player = null;
            mc.level = null;
            Connection.close();
            if (p != null) server.disconnect(p);
        }

        /** Disconnects the client and stops the server (which saves). */
        public void stop() {
            if (stopped) return;
            stopped = true;
            disconnect();
            server.stop();
            System.out.println("Server stopped");
        }
    }

    /** A typed line the launcher cannot run (printed without a stack trace). */
    private static final class Usage extends RuntimeException {
        Usage(String message) { super(message); }
    }

    private Launcher() {}
}
