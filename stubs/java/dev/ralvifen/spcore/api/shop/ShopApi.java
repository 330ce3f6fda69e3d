// Stand-in for sp_core's ShopApi (keeps the opener a shop mod registers; other mods open through it).
package dev.ralvifen.spcore.api.shop;

import net.minecraft.server.level.ServerPlayer;

public final class ShopApi {
    public interface Opener { boolean open(ServerPlayer player, String id); }

    private static Opener opener;

    public static void register(Opener value) { opener = value; }

    public static boolean open(ServerPlayer player, String id) { return opener != null && opener.open(player, id); }

    private ShopApi() {}
}
