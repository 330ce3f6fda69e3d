// Stand-in for Minecraft's ItemStack: an item, a count and a map of data components (saved as a patch over the item's defaults).
package net.minecraft.world.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

public final class ItemStack implements ItemInstance {
    /** {} for an empty stack, else {"id", "count", "components": {id: value, "!id": {} for a removed default}}. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = Codec.of(ItemStack::write, ItemStack::read);
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) { this(item == null ? Items.AIR : item.asItem(), count, null); }
    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item; this.count = count; this.components = new LinkedHashMap<>(components == null ? item.components() : components);
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public boolean isEmpty() { return item == Items.AIR || count <= 0; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void grow(int n) { count += n; }
    public void shrink(int n) { count -= n; }
    /**
     * Reads only the item's default rule and ignores this stack's own components, unlike
     * Minecraft, where a stack's max stack size component decides.
     */
    public int getMaxStackSize() { return item.getDefaultMaxStackSize(); }
    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count, components); }
    public ItemStack copyWithCount(int n) { ItemStack c = copy(); if (!c.isEmpty()) c.setCount(n); return c; }
    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return tag.contains(BuiltInRegistries.ITEM.getKey(getItem())); }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }
    @SuppressWarnings("unchecked") public <T> T get(DataComponentType<T> type) { return (T) components.get(type); }
    public <T> T getOrDefault(DataComponentType<T> type, T fallback) { T v = get(type); return v == null ? fallback : v; }
    /** Sets a component (null removes it) and returns the old value. */
    @SuppressWarnings("unchecked") public <T> T set(DataComponentType<T> type, T value) { return (T) (value == null ? components.remove(type) : components.put(type, value)); }

    /**
     * The name is literal English text built from ids, while Minecraft gives translatable text.
     * For a potion, a long_ or strong_ prefix is stripped from the potion id.
     */
    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        if (name != null) return name;
        PotionContents potion = get(DataComponents.POTION_CONTENTS);
        String base = item.getName().getString();
        return Component.literal(potion == null || potion.potion() == null ? base : base + " of " + Items.title(potion.id().getPath().replaceFirst("^(long|strong)_", "")));
    }
    /**
     * Ignores the unbreakable component, unlike Minecraft, where a stack that has it is not
     * damageable.
     */
    public boolean isDamageableItem() { return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE); }
    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }
    public int getDamageValue() { return getOrDefault(DataComponents.DAMAGE, 0); }
    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, damage); }
    public boolean isCorrectToolForDrops(BlockState state) { return !isEmpty() && item.isCorrectToolForDrops(state); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components));
    }
    public static boolean matches(ItemStack a, ItemStack b) { return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b); }
    @Override public String toString() { return getCount() + " " + BuiltInRegistries.ITEM.getKey(getItem()); }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static JsonElement write(ItemStack stack) {
        JsonObject json = new JsonObject(), patch = new JsonObject();
        Map<String, JsonElement> sorted = new TreeMap<>();
        if (stack.isEmpty()) return json;
        Map<DataComponentType<?>, Object> defaults = stack.item.components();
        for (var e : stack.components.entrySet()) {
            Codec codec = e.getKey().codec();
            if (codec != null && !Objects.equals(e.getValue(), defaults.get(e.getKey())))
                sorted.put(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey()).toString(), codec.write(e.getValue()));
        }
        for (var type : defaults.keySet())
            if (!stack.has(type)) sorted.put("!" + BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type), new JsonObject());
        sorted.forEach(patch::add);
        json.addProperty("id", BuiltInRegistries.ITEM.getKey(stack.item).toString());
        json.addProperty("count", stack.count);
        if (!patch.isEmpty()) json.add("components", patch);
        return json;
    }
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ItemStack read(JsonElement element) {
        JsonObject json = element.getAsJsonObject();
        if (json.isEmpty()) return EMPTY;
        Identifier id = Identifier.parse(json.get("id").getAsString());
        if (!BuiltInRegistries.ITEM.containsKey(id) || id.getPath().equals("air")) throw new IllegalArgumentException("Unknown item " + id);
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(id), json.has("count") ? json.get("count").getAsInt() : 1);
        if (stack.count < 1 || stack.count > 99) throw new IllegalArgumentException("Bad item count " + stack.count);
        if (json.has("components")) for (var e : json.getAsJsonObject("components").entrySet()) {
            boolean removed = e.getKey().startsWith("!");
            DataComponentType type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(Identifier.parse(e.getKey().substring(removed ? 1 : 0)))
                    .orElseThrow(() -> new IllegalArgumentException("Unknown component " + e.getKey())).value();
            if (removed) stack.components.remove(type);
            else if (type.codec() == null) throw new IllegalArgumentException("Component is not saved: " + e.getKey());
            else stack.components.put(type, type.codec().read(e.getValue()));
        }
        return stack;
    }
}
