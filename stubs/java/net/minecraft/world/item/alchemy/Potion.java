// Stand-in for Minecraft's Potion (a registry entry named by its id).
package net.minecraft.world.item.alchemy;

public final class Potion {}
