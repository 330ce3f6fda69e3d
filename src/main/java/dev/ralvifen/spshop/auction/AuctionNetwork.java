package dev.ralvifen.spshop.auction;

import dev.ralvifen.spcore.permissions.RolePermissions;
import dev.ralvifen.spshop.SellBasket;
import dev.ralvifen.spshop.ShopItems;
import dev.ralvifen.spshop.ShopWire;
import dev.ralvifen.spshop.SpShop;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.Commands;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Client payloads, per-player auction sessions and the /auction command.
 */
public final class AuctionNetwork {
    /** Rows per page; the screen fits eight. */
    private static final int PAGE = 8;
    private static final Set<String> TABS = Set.of("market", "bids", "mine", "claim", "post");
    private static final Map<String, String> ENDED = Map.of("ACTIVE", "Ended", "SOLD", "Sold", "EXPIRED", "Expired", "CANCELLED", "Cancelled");

    /**
     * Every request must echo the token of the latest view; last is the System.nanoTime of the
     * last accepted request, 0 until one arrives.
     */
    private static class Session {
        final MinecraftServer server;
        String token = "";
        long last;

        Session(MinecraftServer server) {
            this.server = server;
        }
    }
    /** One session per player UUID; opening again replaces it. */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    public static void remove(ServerPlayer player) {
        SESSIONS.remove(player.getUUID());
    }

    public static void clear(MinecraftServer server) {
        SESSIONS.values().removeIf(v -> v.server == server);
    }

    /**
     * Returns false after telling the player why, and the command turns that into 0.
     */
    private static boolean open(ServerPlayer player) {
        try {
            // permitted() rejects a player whose open menu is not their own inventory.
            player.closeContainer();
            player.stopUsingItem();
            if (!AuctionHouse.permitted(player))
                throw new IllegalArgumentException("Requires permission and Survival/Adventure outside restricted areas.");
            AuctionHouse.store(player.level().getServer());
            if (!ServerPlayNetworking.canSend(player, Snapshot.TYPE))
                throw new IllegalArgumentException("Update the SP Shop client.");
            SESSIONS.put(player.getUUID(), new Session(player.level().getServer()));
            send(player, new Request(), true, "");
            return true;
        } catch (Exception e) {
            remove(player);
            player.sendSystemMessage(Component.literal("Auction: " + e.getMessage()));
            return false;
        }
    }

    /** Current price: the top bid, else the opening bid of an auction or the price of a sale. */
    private static long price(AuctionStore.Listing l) {
        return l.bid > 0 ? l.bid : l.mode.equals("bid") ? l.opening : l.buyout;
    }

    /** Clamps the requested page and returns that page of the list. */
    private static <T> List<T> page(View view, int page, List<T> all) {
        view.pages = Math.max(1, (all.size() + PAGE - 1) / PAGE);
        view.page = Math.clamp(page, 0, view.pages - 1);
        return all.subList(view.page * PAGE, Math.min(all.size(), (view.page + 1) * PAGE));
    }

    private static Row row(MinecraftServer server, AuctionStore.Listing l, String me, boolean bids, long now) {
        Row r = new Row();
        r.id = l.id;
        r.item = AuctionHouse.preview(server, AuctionHouse.decode(server, l.item));
        r.name = l.name;
        r.count = l.count;
        r.seller = l.seller;
        r.price = price(l);
        r.buyout = l.buyout;
        r.mode = l.mode;
        r.mine = l.owner.equals(me);
        r.minimumBid = l.mode.equals("bid") ? AuctionRules.minimumBid(l.opening, l.bid, l.incrementBasisPoints) : 0;
        // A listing past its end counts as ended even before tick() settles it.
        boolean live = l.status.equals("ACTIVE") && l.ends > now;
        // Ended rows show no time left, even when a buyout closed them before their end.
        r.ends = live ? l.ends : Math.min(l.ends, now);
        r.status = !live ? ENDED.get(l.status) : bids ? (l.bidder.equals(me) ? "Leading" : "Outbid") : l.mode.equals("sale") ? "For sale" : "Bidding";
        return r;
    }

    private static Row row(MinecraftServer server, AuctionStore.Claim c) {
        Row r = new Row();
        r.id = c.id;
        r.name = c.name;
        r.status = c.reason;
        r.money = c.money;
        if (!c.item.isEmpty()) {
            ItemStack stack = AuctionHouse.decode(server, c.item);
            r.item = AuctionHouse.preview(server, stack);
            r.count = stack.getCount();
        }
        return r;
    }

    /**
     * Builds the tab the request names and issues a fresh token, so the previous one stops
     * working. Listing tabs apply category, rarity, search and sort; market shows only live
     * listings.
     */
    private static View view(ServerPlayer player, Request request, boolean open, String message) {
        MinecraftServer server = player.level().getServer();
        AuctionStore store = AuctionHouse.store(server);
        // Throws when the player has no session.
        Session session = Objects.requireNonNull(SESSIONS.get(player.getUUID()));
        String me = player.getStringUUID();
        View view = new View();
        view.open = open;
        view.message = message;
        view.tab = request.tab != null && TABS.contains(request.tab) ? request.tab : "market";
        view.revision = store.data.revision;
        view.locked = store.locked;
        view.now = System.currentTimeMillis();
        view.feeBasisPoints = store.config.feeBasisPoints;
        view.durations = List.copyOf(store.config.durationsHours);
        if (view.tab.equals("post")) {
            // All 54 slots, so the index is the slot post expects; empty slots carry no item.
            view.inventory = ShopItems.snapshot(player).stream().map(s -> new Slot(s.isEmpty() ? "" : AuctionHouse.preview(server, s),
                    SellBasket.stamp(player, s), s.getCount(), AuctionHouse.problem(server, s))).toList();
        } else if (view.tab.equals("claim")) {
            view.rows = page(view, request.page, store.data.claims.values().stream().filter(c -> c.owner.equals(me)).toList())
                    .stream().map(c -> row(server, c)).toList();
        } else {
            String search = Objects.requireNonNullElse(request.search, "").trim().toLowerCase(Locale.ROOT);
            Predicate<AuctionStore.Listing> tab = switch (view.tab) {
                case "bids" -> l -> l.bidders.contains(me);
                case "mine" -> l -> l.owner.equals(me);
                default -> l -> l.status.equals("ACTIVE") && l.ends > view.now;
            };
            Comparator<AuctionStore.Listing> newest = Comparator.comparingLong((AuctionStore.Listing l) -> l.created).reversed();
            Comparator<AuctionStore.Listing> sort = switch (Objects.requireNonNullElse(request.sort, "Newest")) {
                case "Price" -> Comparator.comparingLong(AuctionNetwork::price).thenComparing(newest);
                case "Ending" -> Comparator.comparingLong((AuctionStore.Listing l) -> l.ends).thenComparing(newest);
                default -> newest;
            };
            List<AuctionStore.Listing> listings = store.data.listings.values().stream().filter(tab)
                    .filter(l -> "All".equals(request.category) || l.category.equals(request.category))
                    .filter(l -> "All".equals(request.rarity) || l.rarity.equals(request.rarity))
                    .filter(l -> l.name.toLowerCase(Locale.ROOT).contains(search)).sorted(sort).toList();
            boolean bids = view.tab.equals("bids");
            view.rows = page(view, request.page, listings).stream().map(l -> row(server, l, me, bids, view.now)).toList();
        }
        session.token = UUID.randomUUID().toString();
        view.token = session.token;
        return view;
    }

    private static void send(ServerPlayer player, Request request, boolean open, String message) {
        ServerPlayNetworking.send(player, new Snapshot(AuctionStore.JSON.toJson(view(player, request, open, message))));
    }

    private static void handle(ServerPlayer player, Action packet) {
        Session session = SESSIONS.get(player.getUUID());
        // Dropped without reply when there is no session or the text exceeds 4096 characters.
        if (session == null || packet.json == null || packet.json.length() > 4096) return;
        Request request;
        try {
            request = AuctionStore.JSON.fromJson(packet.json, Request.class);
        } catch (Exception e) {
            return;
        }
        // Only the token from the latest view is accepted; stale or replayed requests get no reply.
        if (request == null || !session.token.equals(request.token) || request.action == null || request.id == null || request.id.length() > 48
                || request.search == null || request.search.length() > 64) return;
        // Close skips the throttle and the permission check, so a player can always leave.
        if (request.action.equals("close")) {
            remove(player);
            return;
        }
        // Requests within 150 ms of the previous one are dropped without rotating the token.
        long now = System.nanoTime();
        if (now - session.last < 150_000_000L) return;
        session.last = now;
        String message;
        try {
            if (!AuctionHouse.permitted(player)) throw new IllegalArgumentException("Auction permission or context changed.");
            // Rotated before acting, so this request's token is dead even if the reply fails.
            session.token = UUID.randomUUID().toString();
            message = switch (request.action) {
                case "refresh" -> "";
                case "post" -> AuctionHouse.post(player, request.slot, request.quantity, request.stamp, request.mode, request.opening, request.buyout, request.hours);
                case "bid" -> AuctionHouse.bid(player, request.id, request.amount);
                case "buy" -> AuctionHouse.buy(player, request.id);
                case "cancel" -> AuctionHouse.cancel(player, request.id);
                case "claim" -> AuctionHouse.claim(player, request.id);
                default -> throw new IllegalArgumentException("Unknown action");
            };
        } catch (IllegalArgumentException e) {
            message = "Action rejected: " + e.getMessage();
        } catch (Exception e) {
            // Other failures are logged; the player sees fixed text and the view shows any lock.
            SpShop.LOG.warn("Auction action failed", e);
            message = "Action rejected: auction transaction failed.";
        }
        try {
            send(player, request, false, message);
        } catch (Exception e) {
            // Without a reply the client holds no valid token, so the session is dropped.
            remove(player);
            SpShop.LOG.warn("Cannot send auction view", e);
        }
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(Snapshot.TYPE, Snapshot.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(Action.TYPE, Action.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(Action.TYPE, (packet, context) -> handle(context.player(), packet));
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(Commands.literal("auction")
                .requires(source -> RolePermissions.consoleOrRole(source, "sp.auction.use"))
                .executes(context -> open(context.getSource().getPlayerOrException()) ? 1 : 0)
                .then(Commands.literal("review").requires(source -> RolePermissions.consoleOrRole(source, "sp.auction.admin"))
                        .executes(context -> {
                            try {
                                // Archives pending.json under reviewed and unlocks; nothing is refunded or delivered.
                                AuctionHouse.review(context.getSource().getServer());
                                context.getSource().sendSuccess(() -> Component.literal("Auction receipt archived after manual review; auction unlocked."), false);
                                return 1;
                            } catch (Exception x) {
                                context.getSource().sendFailure(Component.literal("Cannot review auction: " + x.getMessage()));
                                return 0;
                            }
                        }))));
    }

    private AuctionNetwork() {
    }

    public record Snapshot(String json) implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(Identifier.parse("sp_shop:auction_view_v1"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC = new StreamCodec<>() {
            @Override
            public Snapshot decode(RegistryFriendlyByteBuf buf) {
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
        public static final Type<Action> TYPE = new Type<>(Identifier.parse("sp_shop:auction_action_v1"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = new StreamCodec<>() {
            @Override
            public Action decode(RegistryFriendlyByteBuf buf) {
                // handle applies a tighter limit of 4096 characters after decoding.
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

    /** page is zero-based and clamped; pages is at least 1. inventory is filled on the post tab only. */
    public static class View {
        public boolean open;
        public boolean locked;
        public String tab = "market";
        public String token = "";
        public String message = "";
        public long revision;
        public long now;
        public int page;
        public int pages = 1;
        public int feeBasisPoints;
        public List<Row> rows = List.of();
        public List<Slot> inventory = List.of();
        public List<Integer> durations = List.of();
    }

    /**
     * A listing, or on the claim tab a claim: status is then the claim reason and money its amount.
     * item is preview JSON, or empty for money.
     */
    public static class Row {
        public String id = "", item = "", name = "", seller = "", status = "", mode = "";
        public int count;
        public long ends, money, price, buyout, minimumBid;
        public boolean mine;
    }

    /** One of the 54 inventory slots; problem is empty when the stack may be listed. */
    public record Slot(String item, String stamp, int count, String problem) {
    }

    /**
     * Fields can still arrive null from JSON, and handle and view check for that.
     */
    public static class Request {
        public String token = "";
        public String action = "refresh";
        public String id = "";
        public String tab = "market";
        public String search = "";
        public String category = "All";
        public String rarity = "All";
        public String sort = "Newest";
        public String stamp = "";
        public String mode = "sale";
        public int page;
        public int slot = -1;
        public int quantity;
        public int hours;
        public long opening;
        public long buyout;
        public long amount;
        public long revision;
    }
}
