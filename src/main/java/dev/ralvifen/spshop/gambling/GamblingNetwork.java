/*
 * Carries the gambling screen between server and client as JSON strings inside two custom
 * payloads. The /gamble command opens a Session per player UUID and sends a View. Each View sets a
 * fresh token and records the level, market index, revisions, expiry and per-id prices that
 * Gambling.buy later checks. Client Action requests must echo the current token. handle drops
 * malformed or stale requests, throttles the rest, runs buy when asked, and answers every accepted
 * request with a new View carrying the outcome message. register wires the payload types, the
 * receiver, load on server start, clear on stop, and the gamble command tree.
 */
package dev.ralvifen.spshop.gambling;

import dev.ralvifen.mmorpg.MmorpgMod;
import dev.ralvifen.spcoins.CoinsApi;
import dev.ralvifen.spcore.api.economy.MarketPriceApi;
import dev.ralvifen.spcore.api.quests.PetRewardApi;
import dev.ralvifen.spcore.permissions.RolePermissions;
import dev.ralvifen.spshop.ShopItems;
import dev.ralvifen.spshop.ShopWire;
import dev.ralvifen.spshop.SpShop;
import dev.ralvifen.spshop.auction.AuctionStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class GamblingNetwork {
    /**
     * Quote state for one player; view overwrites it on every send and buy compares against it.
     */
    public static class Session {
        public final MinecraftServer server;
        /**
         * Empty until the first view, so no request token can match before a view has been sent.
         */
        public String token = "";
        public String result = "";
        public long configRevision;
        public long marketRevision;
        public long expires;
        public long last;
        public int level;
        public double index;
        /**
         * Maps offer or pool id to the price quoted in the last view.
         */
        public Map<String, Long> prices = Map.of();

        Session(MinecraftServer server) {
            this.server = server;
        }
    }
    /**
     * One session per player; opening again replaces the earlier one.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    public static Session session(ServerPlayer player) {
        return SESSIONS.get(player.getUUID());
    }

    public static void remove(ServerPlayer player) {
        SESSIONS.remove(player.getUUID());
    }

    /**
     * Matches sessions by server reference, the same key used in Gambling's runtime map.
     */
    public static void clear(MinecraftServer server) {
        SESSIONS.values().removeIf(v -> v.server == server);
    }

    public static boolean open(ServerPlayer player) {
        try {
            // Closing the open container first lets the containerMenu check inside
            // Gambling.allowed pass.
            player.closeContainer();
            player.stopUsingItem();
            if (!Gambling.allowed(player))
                throw new IllegalArgumentException("Requires permission and Survival/Adventure outside restricted areas.");
            // Refuses clients that have not registered the snapshot payload.
            if (!ServerPlayNetworking.canSend(player, Snapshot.TYPE))
                throw new IllegalArgumentException("Update the SP Shop client.");
            // Must be stored before send, because view requires the session to exist.
            SESSIONS.put(player.getUUID(), new Session(player.level().getServer()));
            send(player, true, "");
            return true;
        } catch (Exception e) {
            player.sendSystemMessage(Component.literal("Gambling: " + e.getMessage()));
            // The boolean becomes the command result, 1 or 0.
            return false;
        }
    }

    /**
     * Builds the client view and, as a side effect, renews the session's token, quote prices,
     * expiry and revisions.
     */
    public static View view(ServerPlayer player, boolean open, String message) {
        MinecraftServer server = player.level().getServer();
        Gambling.Runtime runtime = Gambling.runtime(server);
        Session session = Objects.requireNonNull(SESSIONS.get(player.getUUID()));
        View view = new View();
        view.open = open;
        view.message = message;
        view.balance = CoinsApi.balance(server, player.getUUID());
        view.level = MmorpgMod.state(player).level();
        view.index = MarketPriceApi.multiplier(server);
        // Multiplied as long. Example: quoteSeconds 60 expires the quote 60000 ms after now.
        view.expires = System.currentTimeMillis() + runtime.config().quoteSeconds * 1000L;
        view.weights = Map.copyOf(runtime.config().rarityWeights);
        view.locked = GambleJournal.locked(player);
        view.result = session.result;
        // A fresh token on every view, so a request carrying an older token is ignored.
        session.token = UUID.randomUUID().toString();
        view.token = session.token;
        session.level = view.level;
        session.index = view.index;
        session.expires = view.expires;
        session.configRevision = runtime.revision();
        session.marketRevision = MarketPriceApi.revision(server);
        HashMap<String, Long> prices = new HashMap<>();
        ArrayList<Row> rows = new ArrayList<>();
        for (GambleRules.Offer offer : runtime.config().offers) {
            // Offers above the player's level are left unpriced, so buying one fails the quote
            // check in buy.
            if (view.level < offer.minimumLevel()) continue;
            long price = GambleRules.price(runtime.config(), offer, view.level, view.index);
            prices.put(offer.id(), price);
            rows.add(new Row(offer.id(), offer.item(), offer.name(), offer.category(), price,
                    GambleRules.minimumLevel(runtime.config(), offer, view.level),
                    GambleRules.maximumLevel(runtime.config(), view.level), List.of()));
        }
        for (GambleRules.FragmentPool pool : runtime.config().fragmentPools) {
            if (view.level < pool.minimumLevel()) continue;
            long price = GambleRules.price(runtime.config(), pool.offer(), view.level, view.index);
            prices.put(pool.id(), price);
            List<Chance> chances = pool.fragments().stream().map(f -> new Chance(f.pet(),
                    PetRewardApi.fragment(f.pet(), 1).getHoverName().getString().replace("Pet Fragment: ", ""), f.weight())).toList();
            // Fragment rows use a fixed item id and category, with item levels 0 because no item
            // level is rolled for them.
            rows.add(new Row(pool.id(), "sp_pets:pet_fragment", pool.name(), "Pets", price, 0, 0, chances));
        }
        // Replaces the whole quote, so ids from the previous view no longer validate.
        session.prices = Map.copyOf(prices);
        view.rows = List.copyOf(rows);
        return view;
    }

    public static void send(ServerPlayer player, boolean open, String message) {
        ServerPlayNetworking.send(player, new Snapshot(AuctionStore.JSON.toJson(view(player, open, message))));
    }

    /**
     * Drops requests with no session, no JSON, or JSON longer than 4096 characters, without
     * sending any reply.
     */
    public static void handle(ServerPlayer player, Action packet) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null || packet.json == null || packet.json.length() > 4096) return;
        String message = "";
        try {
            Request request = AuctionStore.JSON.fromJson(packet.json, Request.class);
            // A wrong token or missing fields is dropped silently, so a stale client screen gets
            // no answer.
            if (request == null || !session.token.equals(request.token) || request.action == null || request.id == null || request.id.length() > 48) return;
            if (request.action.equals("close")) {
                // Close removes the session and sends nothing back.
                remove(player);
                return;
            }
            // Ignore requests arriving within 150 ms of the previous one
            long now = System.nanoTime();
            if (now - session.last < 150_000_000L) return;
            session.last = now;
            if (!Gambling.allowed(player)) throw new IllegalArgumentException("Gambling permission or context changed.");
            // Only buy and refresh pass; refresh simply falls through to sending a new view.
            if (!Set.of("buy", "refresh").contains(request.action)) throw new IllegalArgumentException("Unknown action");
            // Renewed before buy runs, so the token this request used stops matching from here on.
            session.token = UUID.randomUUID().toString();
            if (request.action.equals("buy")) message = Gambling.buy(player, session, request.id);
        } catch (Exception e) {
            // Every failure, including the quote and room checks in buy, reaches the client as the
            // view's message.
            message = e.getMessage() == null ? "Invalid gambling request." : e.getMessage();
        }
        try {
            // Sent after every accepted request, with an empty message for a refresh.
            send(player, false, message);
        } catch (Exception e) {
            // If no view can be built or sent (for example when the runtime is missing), the
            // session is dropped so later requests are ignored.
            remove(player);
            SpShop.LOG.warn("Cannot send gambling view", e);
        }
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(Snapshot.TYPE, Snapshot.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(Action.TYPE, Action.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(Action.TYPE, (packet, context) -> handle(context.player(), packet));
        // Loads only when the RPG item support is present; a failed load is logged and leaves
        // gambling unavailable for that server.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            if (!ShopItems.rpg()) return;
            try {
                Gambling.load(server);
            } catch (Exception e) {
                SpShop.LOG.error("Gambling disabled; original configuration preserved", e);
            }
        });
        // Removes the server's runtime and sessions when it stops.
        ServerLifecycleEvents.SERVER_STOPPED.register(Gambling::clear);
        // Builds /gamble to open the screen, /gamble reload to reload the settings file, and
        // /gamble recover <player> to archive that player's journal.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(Commands.literal("gamble")
                .requires(source -> RolePermissions.consoleOrRole(source, "sp.gambling.use"))
                .executes(context -> open(context.getSource().getPlayerOrException()) ? 1 : 0)
                .then(Commands.literal("reload").requires(source -> RolePermissions.consoleOrRole(source, "sp.gambling.admin"))
                        .executes(context -> {
                            try {
                                // A failed reload keeps the previous runtime, because load stores
                                // nothing until every check passes.
                                Gambling.load(context.getSource().getServer());
                                context.getSource().sendSuccess(() -> Component.literal("Gambling settings reloaded."), false);
                                return 1;
                            } catch (Exception x) {
                                context.getSource().sendFailure(Component.literal("Invalid gambling settings; previous settings retained."));
                                return 0;
                            }
                        }))
                .then(Commands.literal("recover").requires(source -> RolePermissions.consoleOrRole(source, "sp.gambling.admin"))
                        .then(Commands.argument("player", EntityArgument.player()).executes(context -> {
                            try {
                                // Hands the named player's journal to GambleJournal.review; a
                                // failure returns 0 with no message.
                                GambleJournal.review(EntityArgument.getPlayer(context, "player"));
                                context.getSource().sendSuccess(() -> Component.literal("Gamble journal archived after manual review; no automatic refund or delivery."), false);
                                return 1;
                            } catch (Exception x) {
                                return 0;
                            }
                        })))));
    }

    private GamblingNetwork() {
    }

    public record Snapshot(String json) implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(Identifier.parse("sp_shop:gambling_view_v1"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC = new StreamCodec<>() {
            @Override
            public Snapshot decode(RegistryFriendlyByteBuf buf) {
                // Reads at most ShopWire.MAX_PACKET bytes before ShopWire decodes them to the JSON
                // string.
                return new Snapshot(ShopWire.decode(buf.readByteArray(ShopWire.MAX_PACKET)));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, Snapshot snapshot) {
                buf.writeByteArray(ShopWire.encode(snapshot.json));
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Action(String json) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(Identifier.parse("sp_shop:gambling_action_v1"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = new StreamCodec<>() {
            @Override
            public Action decode(RegistryFriendlyByteBuf buf) {
                // Reads at most 8192 bytes here; handle applies its own 4096-character limit to
                // the decoded string.
                return new Action(ShopWire.decode(buf.readByteArray(8192)));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, Action action) {
                buf.writeByteArray(ShopWire.encode(action.json));
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Serialized to JSON and sent inside a Snapshot; the token must be echoed in the next Request.
     */
    public static class View {
        public boolean open;
        public boolean locked;
        public String token = "";
        public String message = "";
        public String result = "";
        public long balance;
        public long expires;
        public int level;
        public double index;
        public Map<String, Integer> weights = Map.of();
        public List<Row> rows = List.of();
    }

    /**
     * For equipment, minimumLevel and maximumLevel give the rolled item-level range and
     * fragmentChances is empty; for fragment pools, the levels are 0 and the chances list each
     * pet's weight.
     */
    public record Row(String id, String item, String name, String category, long price, int minimumLevel, int maximumLevel,
                      List<Chance> fragmentChances) {
    }

    public record Chance(String pet, String name, int weight) {
    }

    /**
     * Parsed from an Action payload; action starts as refresh and id as an empty string.
     */
    public static class Request {
        public String token = "";
        public String action = "refresh";
        public String id = "";
    }
}
