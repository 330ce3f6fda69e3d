/*
 * Loads per-type plan price lists from sp-shop/abilities.json in the config directory, validates
 * them and swaps them in as the active policy. priced copies an ability rule, replaces its plan
 * prices with the policy's list for its type when there is one, and passes each price through the
 * market price API. Until load succeeds, the empty default policy leaves a rule's own plan prices
 * in place, though they are still market-adjusted.
 */
package dev.ralvifen.spshop;

import dev.ralvifen.spcore.api.economy.MarketPriceApi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

public final class AbilityPrices {
	/** Base plan prices per ability type, before the market price is applied. */
	public static class Policy {
		public int schema = 1;
		public Map<String, long[]> plans = new HashMap<>();
	}
	private static Policy policy = new Policy();

	public static void load() throws Exception {
		Path file = FabricLoader.getInstance().getConfigDir().resolve("sp-shop/abilities.json");
		Policy next = Files.exists(file) ? ShopStore.JSON.fromJson(Files.readString(file), Policy.class) : new Policy();
		// Valid keys must all be in ShopConfig.TYPES and map keys are unique, so a policy with
		// more entries than there are types is rejected before the per-entry checks.
		if (next == null || next.schema != 1 || next.plans == null || next.plans.size() > ShopConfig.TYPES.size()) throw new IllegalArgumentException("Invalid ability price policy");
		// Each plan must name a known type and hold exactly four prices from -1 to 1,000,000,000;
		// any bad entry throws and the previous policy stays active.
		for (var e : next.plans.entrySet()) if (!ShopConfig.TYPES.contains(e.getKey()) || e.getValue() == null || e.getValue().length != 4) throw new IllegalArgumentException("Invalid ability plan"); else for (long price : e.getValue()) if (price < -1 || price > 1000000000L) throw new IllegalArgumentException("Invalid ability price");
		policy = next;
	}

	/** Returns a copy of the rule with policy plan prices run through the market price. */
	public static ShopConfig.Ability priced(MinecraftServer server, ShopConfig.Ability rule) {
		if (rule == null) return null;
		ShopConfig.Ability copy = ShopStore.copy(rule, ShopConfig.Ability.class);
		long[] plans = policy.plans.get(rule.type);
		// Cloned so the market adjustment below writes into the copy and leaves the shared policy
		// array unchanged.
		if (plans != null) copy.planPrices = plans.clone();
		if (copy.planPrices != null) for (int i = 0; i < copy.planPrices.length; i++) copy.planPrices[i] = MarketPriceApi.price(server, copy.planPrices[i], 1.0);
		return copy;
	}
	private AbilityPrices() {}
}
