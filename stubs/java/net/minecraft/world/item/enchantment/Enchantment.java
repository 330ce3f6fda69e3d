// Stand-in for Minecraft's Enchantment (a registry entry named by its id).
package net.minecraft.world.item.enchantment;

public final class Enchantment {}
