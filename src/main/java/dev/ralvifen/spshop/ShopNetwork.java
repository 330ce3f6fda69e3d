/*
 * Server side of a shop menu: commands open a per-player session, send builds a JSON snapshot of
 * prices, stock, inventory quotes and ability timers and ships it to the client, and handle
 * receives JSON actions back and runs them. Each session holds a single-use token, the combined
 * revision the snapshot was built against, the shop id and the inventory snapshot that basket
 * sales are quoted from. An action is accepted only when its token matches the session and both
 * its revision and the session's equal the current store plus market revision. Any reload, restock
 * or save therefore makes open menus refresh before trading. After every accepted action, send
 * issues a new token and session.
 */
package dev.ralvifen.spshop;

import com.mojang.brigadier.arguments.StringArgumentType;

import dev.ralvifen.spcoins.CoinsApi;
import dev.ralvifen.spcore.api.economy.MarketPriceApi;
import dev.ralvifen.spcore.permissions.RolePermissions;
import dev.ralvifen.spshop.gambling.Gambling;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class ShopNetwork {
    /**
     * Open menu per player; replaced by open and by each send with a non-empty mode, removed on
     * close, by remove and by clear.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * System.nanoTime of each player's last accepted action, read by the throttle in handle;
     * dropped actions do not update it.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();

    /**
     * Drops all sessions and throttle times, so the next non-jump action from any open menu gets
     * the expired-menu reply.
     */
    public static void clear() { SESSIONS.clear(); LAST.clear(); }
    /**
     * Per-player counterpart of clear; afterwards the player's next non-jump action is answered as
     * expired.
     */
    public static void remove(ServerPlayer p) { SESSIONS.remove(p.getUUID()); LAST.remove(p.getUUID()); }

    /**
     * Registers the snapshot payload toward clients and the action payload toward the server,
     * routes each incoming action to handle, and adds the shop commands.
     */
    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(Snapshot.TYPE, Snapshot.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(Action.TYPE, Action.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(Action.TYPE, (packet, ctx) -> handle(ctx.player(), packet));
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // With no argument the general shop opens; with a word that shop opens, suggesting the
            // defined ids, and open itself checks access to it.
            dispatcher.register(Commands.literal("shop")
                .requires(src -> src.getPlayer() != null && RolePermissions.has(src.getPlayer(), "sp.shop.use"))
                .executes(ctx -> {
                    open(ctx.getSource().getPlayerOrException(), "general");
                    return 1;
                })
                .then(Commands.argument("shop", StringArgumentType.word())
                    .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(ShopDefinitions.SHOPS.keySet(), builder))
                    .executes(ctx -> {
                    open(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "shop"));
                    return 1;
                })));
            dispatcher.register(Commands.literal("shopedit")
                .requires(src -> src.getPlayer() != null && SpShop.admin(src.getPlayer()))
                .executes(ctx -> {
                    // Opens the editor directly: send takes the shop from the existing session, or
                    // general when there is none, and answers with a fresh token.
                    send(ctx.getSource().getPlayerOrException(), "shopedit", "", true);
                    return 1;
                }));
            dispatcher.register(Commands.literal("shopreload")
                .requires(src -> RolePermissions.consoleOrRole(src, "sp.shop.admin"))
                .executes(ctx -> {
                    ShopStore s = SpShop.store(ctx.getSource().getServer());
                    try {
                        ShopDefinitions.load(s);
                        // Bumping the revision makes each open menu's next trade fail the revision
                        // check in handle and get a refreshed snapshot instead.
                        s.data.revision++;
                        s.save();
                        ctx.getSource().sendSuccess(() -> Component.literal("Shop definitions reloaded."), false);
                        return 1;
                    } catch (Exception e) {
                        ctx.getSource().sendFailure(Component.literal("Invalid shop files; check the log. Existing definitions retained when validation fails."));
                        return 0;
                    }
                }));
            dispatcher.register(Commands.literal("shoprecover")
                .requires(src -> RolePermissions.consoleOrRole(src, "sp.shop.admin"))
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(ctx -> {
                        try {
                            // Any failure, including a target that cannot be resolved, is reported
                            // as the same single failure message.
                            ShopTrades.review(EntityArgument.getPlayer(ctx, "player"));
                            ctx.getSource().sendSuccess(() -> Component.literal("Pending trade archived after staff review; no automatic refund."), false);
                            return 1;
                        } catch (Exception e) {
                            ctx.getSource().sendFailure(Component.literal("Cannot archive trade."));
                            return 0;
                        }
                    })));
            dispatcher.register(Commands.literal("shoprestock")
                .requires(src -> RolePermissions.consoleOrRole(src, "sp.shop.admin"))
                .then(Commands.argument("shop", StringArgumentType.word())
                    .executes(ctx -> {
                    String id = StringArgumentType.getString(ctx, "shop");
                    // An unknown or locked shop returns 0 with no message and no change.
                    if (ShopDefinitions.get(id) == null || ShopTrades.lockedShop(ctx.getSource().getServer(), id)) return 0;
                    ShopStore s = SpShop.store(ctx.getSource().getServer());
                    // Stock usage and revision are captured first so a failed save leaves memory
                    // as it was.
                    var before = new HashMap<String, Integer>(s.data.stockUsed);
                    long rev = s.data.revision;
                    try {
                        // Keys are shop id, slash, offer; the slash means restocking mine clears
                        // mine/pick but leaves miner/pick alone.
                        s.data.stockUsed.keySet().removeIf(k -> k.startsWith(id + "/"));
                        s.data.revision++;
                        s.save();
                        ctx.getSource().sendSuccess(() -> Component.literal("Shop stock replenished."), false);
                        return 1;
                    } catch (Exception e) {
                        // Restores the captured map and revision; the failure is returned as 0
                        // without a message.
                        s.data.stockUsed = before;
                        s.data.revision = rev;
                        return 0;
                    }
                })));
        });
    }
/**
 * Shop id of the player's session, or general when no session exists; send and transact use it to
 * pick the shop.
 */
public static String currentShop(ServerPlayer p) { var s = SESSIONS.get(p.getUUID()); return s == null ? "general" : s.shop; }

    /**
     * The interim session with revision -1 exists so that send, through currentShop, resolves this
     * id; send then replaces it with the real token and revision.
     */
    public static void open(ServerPlayer p, String id) {
        ShopDefinitions.Shop s = ShopDefinitions.get(id);
        if (!ShopTrades.allowed(p, s)) {
            p.sendSystemMessage(Component.literal("Shop unavailable or access denied. Use Survival or Adventure."));
            return;
        }
        SESSIONS.put(p.getUUID(), new Session(UUID.randomUUID().toString(), -1L, id));
        send(p, "shop", "", true);
    }

    /**
     * Builds the View for a mode and pushes it as one JSON snapshot. An empty mode fills only
     * coins, HUD settings, shop list and active abilities and leaves the session alone; shop or
     * shopedit also loads the session's shop, issues a new token and records the inventory. With
     * open false, an unavailable store or client is silent.
     */
    public static void send(ServerPlayer p, String mode, String message, boolean open) {
        ShopStore store = SpShop.store(p.level().getServer()); if (store == null) { if (open) p.sendSystemMessage(Component.literal("SP Shop unavailable: check the server log and world data.")); return; }
        if (!ServerPlayNetworking.canSend(p, Snapshot.TYPE)) {
            if (open) p.sendSystemMessage(Component.literal("Install the matching SP Shop version on the client to open this menu."));
            return;
        }
        View v = new View(); v.gamblingAvailable = Gambling.available(p.level().getServer());
        v.gamblingVisible = store.data.config.showGambling && v.gamblingAvailable && Gambling.allowed(p);
        // Only shops whose permission the player holds are listed; LinkedHashMap keeps the
        // iteration order of SHOPS.
        for (ShopDefinitions.Shop shop : ShopDefinitions.SHOPS.values()) if (RolePermissions.has(p, shop.permission)) v.shops.put(shop.id, shop.name);
        v.mode = mode; v.open = open; v.message = message; v.admin = SpShop.admin(p);
        // Combined revision: store revision 7 plus market revision 3 gives 10, and handle later
        // requires the same sum, so a change on either side invalidates this view.
        v.revision = store.data.revision + MarketPriceApi.revision(p.level().getServer());
        ShopStore.Account a = store.account(p.getUUID()); v.coins = CoinsApi.balance(p.level().getServer(), p.getUUID());
        v.hud = store.data.config.hud; v.hudX = store.data.config.hudX; v.hudY = store.data.config.hudY; v.hudSize = store.data.config.hudSize;
        v.hudInventoryOnly = store.data.config.hudInventoryOnly;
        v.hudGameplayIcons = store.data.config.hudGameplayIcons;
        if (!mode.isEmpty()) {
            v.shop = ShopDefinitions.get(currentShop(p)); if (v.shop == null) { p.sendSystemMessage(Component.literal("Shop definition unavailable.")); return; }
            // Prices are applied only in shop mode, so the editor sees the unpriced definition;
            // allowed also requires that the shop is not locked for this player.
            v.shop = mode.equals("shop") ? ShopDefinitions.priced(p.level().getServer(), v.shop) : v.shop; v.allowed = ShopTrades.allowed(p, v.shop) && !ShopTrades.locked(p, v.shop.id); v.config = ShopStore.copy(store.data.config, ShopConfig.class);
            var selected = ShopStore.copy(v.shop, ShopDefinitions.Shop.class);
            if (mode.equals("shop")) v.config.abilities = v.config.abilities.stream().map(x -> AbilityPrices.priced(p.level().getServer(), x)).toList();
            // The shop's own offers, categories and sections take the place of the global ones in
            // the config sent to the player.
            v.config.offers = selected.offers; v.config.categories = selected.categories; v.config.sections = selected.sections;
            // abilities may belong to sections the shop itself does not define; bring those over from the global config
            for (var ability : v.config.abilities) if (v.config.sections.stream().noneMatch(s -> s.id.equals(ability.section))) {
                var section = store.data.config.sections.stream().filter(s -> s.id.equals(ability.section)).findFirst().orElse(null);
                if (section != null) v.config.sections.add(ShopStore.copy(section, ShopConfig.Section.class));
            }
            // The session is written here and again below with the same token and revision, the
            // second time with the inventory snapshot taken in between.
            v.token = UUID.randomUUID().toString(); SESSIONS.put(p.getUUID(), new Session(v.token, v.revision, v.shop.id));
            var inventory = ShopItems.snapshot(p);
            v.inventory = SellBasket.quotes(p, v.shop, inventory);
            // handle passes this stored inventory, not the live one, to the sell_basket action.
            SESSIONS.put(p.getUUID(), new Session(v.token, v.revision, v.shop.id, inventory));
            for (var offer : v.config.offers) {
                // Per offer: remaining stock, and how many matching items the player holds; only
                // stacks equal in item and components count, so a renamed or enchanted copy adds
                // nothing.
                v.stock.put(offer.id, ShopDefinitions.remaining(store, v.shop.id, offer));
                var needle = ShopDefinitions.template(offer);
                v.owned.put(offer.id, inventory.stream().filter(it -> ItemStack.isSameItemSameComponents(it, needle)).mapToInt(ItemStack::getCount).sum());
            }
        }
        // The HUD list covers every configured ability with an active grant, whatever the mode;
        // active is false when the rule is disabled or the player toggled it off.
        long now = System.currentTimeMillis(); for (var rule : store.data.config.abilities) { ShopStore.Grant grant = a.grants.get(rule.type); if (grant != null && grant.active(now)) { HudAbility ability = new HudAbility(); ability.type = rule.type; ability.name = rule.name; ability.icon = rule.icon; ability.seconds = grant.seconds(now); ability.active = rule.enabled && !a.disabled.contains(rule.type); ability.cooldown = ShopSkills.cooldown(p, rule.type); v.skills.add(ability); } }
        ServerPlayNetworking.send(p, new Snapshot(ShopStore.JSON.toJson(v)));
    }

    /**
     * Runs one client action in a fixed order: throttle, parse, jump, store, token, admin check,
     * close and refresh, then the revision check, and only then a state-changing action. Any
     * exception ends in a rejected snapshot that shows the message only for
     * IllegalArgumentException.
     */
    public static void handle(ServerPlayer p, Action packet) {
        // drop actions arriving within 100 ms of the previous one
        long now = System.nanoTime(); if (now-LAST.getOrDefault(p.getUUID(),0L)<100_000_000L) return; LAST.put(p.getUUID(), now);
        try { Request r = ShopStore.JSON.fromJson(packet.json, Request.class); if (r == null || r.action == null) return;
            // jump needs no token or session, so it works without an open menu.
            if (r.action.equals("jump")) { ShopSkills.jump(p); return; }
            ShopStore store = SpShop.store(p.level().getServer()); if (store == null) return;
            // Any mode other than shop or shopedit is treated as shop.
            Session s = SESSIONS.get(p.getUUID()); String mode = Set.of("shop","shopedit").contains(r.mode) ? r.mode : "shop";
            // A stale or replayed token gets a fresh snapshot instead of being run.
            if (s == null || !s.token.equals(r.token)) { send(p, mode, "Menu expired. Please retry.", false); return; }
            if (!mode.equals("shop") && !SpShop.admin(p)) { send(p, "shop", "Administrator permission required", true); return; }
            if (r.action.equals("close")) { SESSIONS.remove(p.getUUID()); return; }
            if (r.action.equals("refresh")) { send(p, mode, "", false); return; }
            // Both must hold: the session was built at the current combined revision, and the
            // client echoes that same value. Example: built at 10, then store 8 plus market 3
            // makes 11, so the action is refused and the new prices shown.
            if (s.revision != store.data.revision + MarketPriceApi.revision(p.level().getServer()) || r.revision != s.revision) { send(p, mode, "Settings changed. Review the updated price and retry.", false); return; }
            // The token is replaced before the action runs, so a second packet with the old token
            // counts as expired even if this action fails; the rebuilt session carries no
            // inventory.
            SESSIONS.put(p.getUUID(), new Session(UUID.randomUUID().toString(), s.revision, s.shop));
            String msg;
            if (r.action.equals("save")) {
                if (!SpShop.admin(p)) { send(p, "shop", "Administrator permission required", true); return; }
                // IllegalArgumentException text reaches the player through the catch below, so
                // this message is what they see.
                var cfg = ShopStore.JSON.fromJson(r.config, ShopConfig.class); if (cfg == null) throw new IllegalArgumentException("Empty settings");
                cfg.validate(SpShop::validItem, SpShop::validEntity);
                // The limit is measured on the re-serialised, validated config in UTF-8 bytes.
                if (ShopStore.JSON.toJson(cfg).getBytes(StandardCharsets.UTF_8).length > ShopWire.MAX_CONFIG) throw new IllegalArgumentException("Configuration exceeds the catalog size limit");
                // Offers, sections and categories from the editor go into the selected shop's
                // definition while its other fields stay from the old one; validation runs before
                // any state changes.
                ShopDefinitions.Shop old = ShopDefinitions.get(s.shop); ShopDefinitions.Shop selected = ShopStore.copy(old, ShopDefinitions.Shop.class); selected.offers = cfg.offers; selected.sections = cfg.sections; selected.categories = cfg.categories; ShopDefinitions.validate(selected);
                // Config and revision are swapped in memory first, with their old values kept for
                // rollback.
                ShopConfig before = store.data.config; long revisionBefore = store.data.revision; store.data.config = cfg; store.data.revision++;
                // On a failed write the in-memory config and revision are restored and the old
                // shop definition rewritten; an error from that rewrite is attached as suppressed,
                // and the original error is rethrown to the generic reply.
                try { ShopDefinitions.save(selected); store.saveSettings(); store.save(); } catch (Exception e) { store.data.config = before; store.data.revision = revisionBefore; try { ShopDefinitions.save(old); } catch (Exception x) { e.addSuppressed(x); } throw e; }
                msg = "Settings saved";
            } else if (r.action.equals("sell_basket")) {
                // s is the session read before the token was replaced, so it still holds the
                // inventory captured when the snapshot was sent.
                msg = ShopTrades.sellBasket(p, s.shop, s.inventory, r.basket);
            } else msg = transact(p, r.action, r.id, r.quantity);
            send(p, mode, msg, false);
        } catch (Exception e) {
            SpShop.LOG.warn("Rejected SP Shop action: {}", e.getMessage());
            send(p, "shop", "Rejected: " + (e instanceof IllegalArgumentException ? e.getMessage() : "Unable to save. No purchase made."), false);
        }
    }

    /**
     * Buy and sell go straight to ShopTrades.trade for the current shop; ability and toggle change
     * the account record and are then settled against the coin balance through CoinsApi.change,
     * with the account and the 36 inventory slots put back whenever that fails or throws.
     */
    public static String transact(ServerPlayer p, String action, String id, int quantity) throws Exception { if (action.equals("buy") || action.equals("sell")) return ShopTrades.trade(p, currentShop(p), action, id, quantity);
        if (!RolePermissions.has(p, "sp.shop.use")) return "Shop permission required";
        ShopStore store = SpShop.store(p.level().getServer()); if (store == null) return "Shop unavailable";
        ShopStore.Account a = store.account(p.getUUID());
        // The account's coin field is refreshed from the coin service so the delta below reflects
        // only this action.
        a.coins=CoinsApi.balance(p.level().getServer(),p.getUUID());
        // before is the rollback image of the account; its coins are set from the refreshed
        // balance.
        ShopStore.Account before=ShopStore.copy(a,ShopStore.Account.class); before.coins=a.coins;
        // Slots 0 to 35 are copied so that a failed settlement can put each one back.
        ArrayList<ItemStack> inv=new ArrayList<>(); for(int i=0;i<36;i++) inv.add(p.getInventory().getItem(i).copy());
        String message;
        if (action.equals("ability")) {
            // The access check uses the shop of the current session.
            if (!ShopTrades.allowed(p, ShopDefinitions.get(currentShop(p)))) return "Ability purchases require Survival/Adventure outside expeditions.";
            message = ShopStore.buyAbility(a, AbilityPrices.priced(p.level().getServer(), store.data.config.ability(id)), quantity, System.currentTimeMillis());
        }
        else if (action.equals("toggle")) { ShopStore.Grant g = a.grants.get(id); if (g == null || !g.active(System.currentTimeMillis())) return "Ability not owned"; if (!a.disabled.add(id)) a.disabled.remove(id); message = "Ability toggled"; }
        else {
            ShopConfig.Offer o = store.data.config.offer(id); if (o == null || !o.enabled || quantity < 1 || quantity > 64 || !SpShop.validItem(o.item)) return "Invalid offer or quantity";
            ItemStack template = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(o.item))); int amount = o.count * quantity;
            if (action.equals("buy")) { if (o.buy < 0) return "Buying disabled"; long cost = Math.multiplyExact(o.buy, quantity); if (a.coins < cost) return "Not enough SPCoins";
                int left = amount;
                ArrayList<ItemStack> next = new ArrayList<>(); inv.forEach(s -> next.add(s.copy()));
                for (var pass=0; pass<2 && left>0; pass++) for (var i=0; i<36 && left>0; i++) { var s = next.get(i); if (pass==0 && !s.isEmpty() && ItemStack.isSameItemSameComponents(s, template)) { var add=Math.min(left, s.getMaxStackSize()-s.getCount()); s.grow(add); left-=add; } else if (pass==1 && s.isEmpty()) { var add=Math.min(left, template.getMaxStackSize()); next.set(i, template.copyWithCount(add)); left-=add; } }
                if (left>0) return "Not enough inventory space"; a.coins-=cost; for(int i=0;i<36;i++) p.getInventory().setItem(i,next.get(i)); message="Bought " + amount + " x " + template.getHoverName().getString() + " for " + cost + " SPCoins. Added to your inventory."; }
            else if (action.equals("sell")) { if (o.sell < 0) return "Selling disabled"; long gain = Math.multiplyExact(o.sell, quantity); if (a.coins>ShopConfig.MAX_COINS-gain) return "Balance limit reached"; int left = amount; int available=0; for (var s : inv) if (ItemStack.isSameItemSameComponents(s, template)) available+=s.getCount(); if (available<left) return "Not enough plain items (enchanted / renamed / damaged items excluded)";
                for (int i=0;i<36&&left>0;i++) { ItemStack s=p.getInventory().getItem(i); if (ItemStack.isSameItemSameComponents(s, template)) { int take=Math.min(left,s.getCount()); s.shrink(take); left-=take; } } a.coins+=gain; message="Sold " + amount + " x " + template.getHoverName().getString() + " for +" + gain + " SPCoins."; } else return "Unknown action"; }
        // If the action lowered coins from 500 to 380, delta is -120; unchanged coins, as for a
        // toggle, give 0.
        long delta=a.coins-before.coins;
        try{
            // Passes store::save and a rollback that restores the account and the 36 slots and
            // saves; the flag is true only for sell. A false result gets the same restore here and
            // a retry message.
            if(!CoinsApi.change(p.level().getServer(),p.getUUID(),delta,action.equals("sell"),store::save,()->{store.data.players.put(p.getUUID().toString(),before);for(int i=0;i<36;i++)p.getInventory().setItem(i,inv.get(i));store.save();})){store.data.players.put(p.getUUID().toString(),before);for(int i=0;i<36;i++)p.getInventory().setItem(i,inv.get(i));return "Balance changed. Retry purchase.";}
        }catch(Exception e){store.data.players.put(p.getUUID().toString(),before);for(int i=0;i<36;i++)p.getInventory().setItem(i,inv.get(i));throw e;}
        // Marks the inventory changed and syncs the open container so the client sees the altered
        // slots.
        p.getInventory().setChanged(); p.containerMenu.broadcastChanges(); return message; }

    /**
     * Server-to-client payload: the view JSON, written through ShopWire.encode as a byte array and
     * read back with at most ShopWire.MAX_PACKET bytes.
     */
    public record Snapshot(String json) implements CustomPacketPayload {
        /**
         * The client must register this same id; send checks canSend for it before building a
         * view.
         */
        public static final CustomPacketPayload.Type<Snapshot> TYPE = new CustomPacketPayload.Type<>(Identifier.parse("sp_shop:snapshot_v4"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC = new StreamCodec<>() {
            public Snapshot decode(RegistryFriendlyByteBuf b){return new Snapshot(ShopWire.decode(b.readByteArray(ShopWire.MAX_PACKET)));}
            public void encode(RegistryFriendlyByteBuf b, Snapshot s){b.writeByteArray(ShopWire.encode(s.json));}
        };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Client-to-server counterpart, with the same size cap on decode.
     */
    public record Action(String json) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Action> TYPE = new CustomPacketPayload.Type<>(Identifier.parse("sp_shop:action_v4"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = new StreamCodec<>() {
            public Action decode(RegistryFriendlyByteBuf b){return new Action(ShopWire.decode(b.readByteArray(ShopWire.MAX_PACKET)));}
            public void encode(RegistryFriendlyByteBuf b, Action a){b.writeByteArray(ShopWire.encode(a.json));}
        };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * One client action as JSON; handle runs it only when token equals the session token and
     * revision equals the view's revision, and basket is read only by sell_basket.
     */
    public static class Request { public String token="", action="", id="", mode="shop", config=""; public int quantity=1; public long revision; public java.util.List<SellBasket.Line> basket=new java.util.ArrayList<>(); }
    /**
     * Everything one snapshot carries; token, shop, config, stock, owned and inventory are filled
     * only for a non-empty mode.
     */
    public static class View { public String token="", mode="", message=""; public boolean gamblingAvailable,gamblingVisible,open,admin,hud=true,hudInventoryOnly=true,hudGameplayIcons=true; public long coins,revision; public int hudX,hudY,hudSize=12; public ShopConfig config; public Map<String,String> shops=new LinkedHashMap<>(); public ShopDefinitions.Shop shop; public boolean allowed; public Map<String,Integer> stock=new HashMap<>(); public Map<String,Integer> owned=new HashMap<>(); public java.util.List<SellBasket.Quote> inventory=new ArrayList<>(); public List<HudAbility> skills=new ArrayList<>(); }
    /**
     * One HUD ability; seconds come from the grant and cooldown from ShopSkills at send time.
     */
    public static class HudAbility { public String type,name,icon; public long seconds; public boolean active; public int cooldown; }
    /**
     * The three-argument form stores an empty inventory and is used by open and by the token
     * rotation in handle.
     */
    private record Session(String token, long revision, String shop, List<ItemStack> inventory) { Session(String token, long revision, String shop){ this(token, revision, shop, List.of()); } }
}
