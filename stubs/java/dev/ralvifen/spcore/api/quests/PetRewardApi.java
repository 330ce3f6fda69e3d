// Stand-in for sp_core's PetRewardApi (pet fragments as sp_pets:pet_fragment stacks).
package dev.ralvifen.spcore.api.quests;

import java.util.Set;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class PetRewardApi {
    private static final Set<String> PETS = Set.of("wolf", "fox", "cat", "parrot", "axolotl", "rabbit");

    public static boolean valid(String pet) { return PETS.contains(pet); }

    public static ItemStack fragment(String pet, int count) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("sp_pets:pet_fragment")), count);
        CompoundTag tag = new CompoundTag();
        tag.putString("sp_pets:pet", pet);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        StringBuilder name = new StringBuilder();
        for (String word : pet.split("_")) if (!word.isEmpty()) name.append(name.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("Pet Fragment: " + name));
        return stack;
    }

    private PetRewardApi() {}
}
