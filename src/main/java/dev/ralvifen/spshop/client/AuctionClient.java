/*
 * Keeps the latest auction state sent by the server and sends auction requests stamped with it.
 * Each snapshot replaces view; when it is flagged open, a new AuctionScreen opens, otherwise an
 * AuctionScreen already shown refreshes. Disconnecting clears view, which turns send into a no-op.
 */
package dev.ralvifen.spshop.client;

import dev.ralvifen.spshop.auction.AuctionNetwork;
import dev.ralvifen.spshop.auction.AuctionStore;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;

public final class AuctionClient {
    public static AuctionNetwork.View view;

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(
                AuctionNetwork.Snapshot.TYPE,
                (packet, ctx) -> {
                    view = AuctionStore.JSON.fromJson(
                            packet.json(), AuctionNetwork.View.class);
                    Minecraft mc = Minecraft.getInstance();
                    if (view.open) mc.gui.setScreen(new AuctionScreen());
                    else if (mc.gui.screen() instanceof AuctionScreen s) {
                        s.update();
                    }
                });
        ClientPlayConnectionEvents.DISCONNECT.register((h, mc) -> view = null);
    }

    /**
     * Copies the last snapshot's token and revision into the request, then sends it as JSON.
     */
    public static void send(AuctionNetwork.Request q) {
        if (view == null) return;
        q.token = view.token;
        q.revision = view.revision;
        ClientPlayNetworking.send(
                new AuctionNetwork.Action(AuctionStore.JSON.toJson(q)));
    }

    private AuctionClient() {}
}
