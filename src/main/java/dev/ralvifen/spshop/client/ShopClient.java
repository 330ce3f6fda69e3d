/*
 * Sets up the client side of the shop. A receiver stores each server snapshot in the shared view
 * and routes it to the open screen, a disconnect hook clears that view, and a tick hook sends a
 * jump action for the double-jump ability. The static send helpers stamp each request with the
 * current view's token and revision, so they do nothing until a snapshot has arrived.
 */
package dev.ralvifen.spshop.client;

import dev.ralvifen.spshop.SellBasket;
import dev.ralvifen.spshop.ShopNetwork;
import dev.ralvifen.spshop.ShopStore;
import dev.ralvifen.spshop.ShopWire;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public final class ShopClient implements ClientModInitializer {
    /**
     * Latest snapshot from the server, read by the screens; null before the first snapshot and
     * after a disconnect.
     */
    public static ShopNetwork.View view;
    /**
     * Jump key state on the previous tick, used to detect a fresh press.
     */
    private static boolean wasJump;

    public void onInitializeClient() {
        AuctionClient.register();
        GamblingClient.register();
        ClientPlayNetworking.registerGlobalReceiver(ShopNetwork.Snapshot.TYPE, (packet, ctx) -> {
            ShopNetwork.View next = ShopStore.JSON.fromJson(packet.json(), ShopNetwork.View.class);
            // Computed before the merge below copies config from the previous view; it separates
            // full snapshots from live-value refreshes.
            boolean full = next.config != null;
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            // a snapshot without config only refreshes live values; keep the rest from the previous one
            if (next.config == null && view != null) {
                next.config = view.config;
                next.token = view.token;
                next.mode = view.mode;
                next.message = view.message;
                next.allowed = view.allowed;
                next.shop = view.shop;
                next.stock = view.stock;
                next.owned = view.owned;
                next.inventory = view.inventory;
            }
            view = next;
            // An open flag replaces the current screen: mode shop opens the player shop, and any
            // other mode opens the editor with that mode.
            if (next.open) {
                mc.gui.setScreen(next.mode.equals("shop") ? new ShopScreen() : new ShopEditor(next.mode));
            } else if (mc.gui.screen() instanceof AbilitiesScreen abilities) {
                abilities.update(full);
            } else if (mc.gui.screen() instanceof ShopScreen screen) {
                screen.update();
            } else if (mc.gui.screen() instanceof ShopSellScreen sellScreen) {
                sellScreen.update();
            } else if (full && mc.gui.screen() instanceof LegacyShopScreen legacy) {
                legacy.update();
            } else if (full && mc.gui.screen() instanceof ShopEditor editor) {
                editor.receive(next);
            }
        });
        ClientPlayConnectionEvents.DISCONNECT.register((h, mc) -> {
            view = null;
            wasJump = false;
        });
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            if (mc.player == null || mc.level == null) {
                wasJump = false;
                return;
            }
            boolean down = mc.options.keyJump.isDown();
            // Sends once per press: only on the tick the key goes down, with no screen open, while
            // airborne, with an active double_jump ability, and only if the action packet can be
            // sent.
            if (down && !wasJump && mc.gui.screen() == null && !mc.player.onGround()
                    && view != null
                    && view.skills.stream().anyMatch(s -> s.type.equals("double_jump") && s.active)
                    && ClientPlayNetworking.canSend(ShopNetwork.Action.TYPE)) {
                ShopNetwork.Request r = new ShopNetwork.Request();
                r.action = "jump";
                ClientPlayNetworking.send(new ShopNetwork.Action(ShopStore.JSON.toJson(r)));
            }
            // Updated on every tick so a held key does not resend.
            wasJump = down;
        });
        ShopHud.register();
    }

    /**
     * Sends the basket as a sell_basket request; copying the lines keeps later changes to the
     * caller's list out of it.
     */
    public static void sellBasket(java.util.List<SellBasket.Line> lines) {
        if (view == null) {
            return;
        }
        ShopNetwork.Request r = new ShopNetwork.Request();
        r.action = "sell_basket";
        r.basket = java.util.List.copyOf(lines);
        r.token = view.token;
        r.revision = view.revision;
        r.mode = "shop";
        ClientPlayNetworking.send(new ShopNetwork.Action(ShopStore.JSON.toJson(r)));
    }

    /**
     * Formats in the largest whole unit, rounded down; 5400 seconds gives 1h and 90 gives 1m,
     * while any negative value shows as unlimited.
     */
    public static String duration(long seconds) {
        if (seconds < 0) {
            return "∞";
        }
        if (seconds >= 86_400) {
            return seconds / 86_400 + "d";
        }
        if (seconds >= 3_600) {
            return seconds / 3_600 + "h";
        }
        if (seconds >= 60) {
            return seconds / 60 + "m";
        }
        return seconds + "s";
    }

    /**
     * Builds an action request carrying the current token and revision and sends it to the server;
     * nothing is sent while no view exists.
     */
    public static void send(String action, String id, int quantity, String mode, String config) {
        if (view == null) {
            return;
        }
        ShopNetwork.Request r = new ShopNetwork.Request();
        r.action = action;
        r.id = id;
        r.quantity = quantity;
        r.mode = mode;
        r.config = config;
        r.token = view.token;
        r.revision = view.revision;
        String json = ShopStore.JSON.toJson(r);
        ShopWire.encode(json);
        ClientPlayNetworking.send(new ShopNetwork.Action(json));
    }
}
