// Stand-in for Minecraft's DataComponents (only the kinds the mod uses).
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.equipment.Equippable;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", CustomData.CODEC);
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", Component.CODEC);
    public static final DataComponentType<List<Component>> LORE = register("lore", Component.CODEC.listOf());
    public static final DataComponentType<Identifier> ITEM_MODEL = register("item_model", Codec.STRING.xmap(Identifier::parse, Identifier::toString));
    public static final DataComponentType<Integer> CUSTOM_MODEL_DATA = register("custom_model_data", Codec.INT);
    /**
     * A bare integer colour here, where Minecraft wraps the colour in its own dyed-colour record.
     */
    public static final DataComponentType<Integer> DYED_COLOR = register("dyed_color", Codec.INT);
    public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents", PotionContents.CODEC);
    public static final DataComponentType<Integer> DAMAGE = register("damage", Codec.INT);
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", Codec.INT);
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments", ItemEnchantments.CODEC);
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments", ItemEnchantments.CODEC);
    /**
     * These kinds get no codec, so they are never saved, though Minecraft persists every one of
     * them.
     */
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers", null);
    public static final DataComponentType<Equippable> EQUIPPABLE = register("equippable", null);
    public static final DataComponentType<List<ItemStack>> CONTAINER = register("container", null);
    public static final DataComponentType<List<ItemStack>> BUNDLE_CONTENTS = register("bundle_contents", null);
    /**
     * Book contents are bare string lists here rather than Minecraft's book content records with
     * pages and metadata.
     */
    public static final DataComponentType<List<String>> WRITTEN_BOOK_CONTENT = register("written_book_content", null);
    public static final DataComponentType<List<String>> WRITABLE_BOOK_CONTENT = register("writable_book_content", null);

    private static <T> DataComponentType<T> register(String id, Codec<T> codec) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.parse(id), DataComponentType.<T>builder().persistent(codec).build());
    }
    /** Loads the class so every kind above is registered. */
    public static void bootstrap() {}
    private DataComponents() {}
}
