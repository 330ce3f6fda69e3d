/*
 * Keeps the latest gambling state sent by the server as JSON in the static view field. A snapshot
 * flagged open opens a GamblingScreen. Any other snapshot only updates a GamblingScreen that is
 * already showing. send wraps an action and id with the view's token. A disconnect clears the
 * view.
 */
package dev.ralvifen.spshop.client;

import dev.ralvifen.spshop.auction.AuctionStore;
import dev.ralvifen.spshop.gambling.GamblingNetwork;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;

public final class GamblingClient {
    public static GamblingNetwork.View view;
    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(GamblingNetwork.Snapshot.TYPE, (payload, context) -> {
            view = AuctionStore.JSON.fromJson(payload.json(), GamblingNetwork.View.class);
            Minecraft client = Minecraft.getInstance();
            if (view.open) client.gui.setScreen(new GamblingScreen());
            else if (client.gui.screen() instanceof GamblingScreen screen) screen.update();
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> view = null);
    }
    public static void send(String action, String id) {
        // Without a snapshot there is no token, so nothing is sent.
        if (view == null) return;
        GamblingNetwork.Request q=new GamblingNetwork.Request(); q.token=view.token; q.action=action; q.id=id;
        ClientPlayNetworking.send(new GamblingNetwork.Action(AuctionStore.JSON.toJson(q)));
    }
    private GamblingClient() {}
}
