// Stand-in for minecraft_mmorpg's main class (entrypoint registering its item components; player levels).
package dev.ralvifen.mmorpg;

import com.mojang.serialization.Codec;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import dev.ralvifen.mmorpg.augmentation.Augmentation;
import dev.ralvifen.mmorpg.economy.AnvilEconomy;
import dev.ralvifen.mmorpg.enchanting.Enchants;
import dev.ralvifen.mmorpg.equipment.Affixes;
import dev.ralvifen.mmorpg.equipment.Equipment;
import dev.ralvifen.mmorpg.runes.Runes;
import dev.ralvifen.mmorpg.sets.SetEquipment;
import net.fabricmc.api.ModInitializer;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class MmorpgMod implements ModInitializer {
    public record State(int level) {}

    private static final Map<UUID, Integer> LEVELS = new ConcurrentHashMap<>();

    public static State state(ServerPlayer player) { return new State(LEVELS.getOrDefault(player.getUUID(), 1)); }

    /** Stand-in: sets a player's RPG level (default 1). */
    public static void setLevel(UUID player, int level) { LEVELS.put(player, level); }

    /** Registers one of the mod's persistent item components under minecraft_mmorpg:<path>. */
    public static <T> DataComponentType<T> component(String path, Codec<T> codec) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.fromNamespaceAndPath("minecraft_mmorpg", path),
                DataComponentType.<T>builder().persistent(codec).build());
    }

    /** Loads every component holder, so saved stacks parse before anything else touches them. */
    @Override public void onInitialize() {
        List.of(Affixes.DATA, Affixes.DURABILITY_BASE, Equipment.DATA, Enchants.DATA, Augmentation.DATA, Augmentation.STONE_LEVEL,
                AnvilEconomy.REPAIRS, Runes.DATA, SetEquipment.DATA);
    }
}
