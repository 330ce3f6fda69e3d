// Stand-in for sp_core's MarketPriceApi (per-server multiplier, elasticity-weighted prices, revision).
package dev.ralvifen.spcore.api.economy;

import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.server.MinecraftServer;

public final class MarketPriceApi {
    private record State(double multiplier, long revision) {}
    private static final Map<MinecraftServer, State> STATES = new WeakHashMap<>();

    private static synchronized State state(MinecraftServer server) { return STATES.getOrDefault(server, new State(1.0, 0)); }

    public static double multiplier(MinecraftServer server) { return state(server).multiplier(); }

    public static long revision(MinecraftServer server) { return state(server).revision(); }

    /** Negative prices (disabled) stay; others scale by 1 + (multiplier - 1) * elasticity. */
    public static long price(MinecraftServer server, long price, double elasticity) {
        if (price < 0) return price;
        return Math.max(0, Math.round(price * (1 + (multiplier(server) - 1) * elasticity)));
    }

    /** Stand-in: sets the market multiplier; each change counts a revision. */
    public static synchronized void setMultiplier(MinecraftServer server, double multiplier) {
        STATES.put(server, new State(multiplier, state(server).revision() + 1));
    }

    private MarketPriceApi() {}
}
