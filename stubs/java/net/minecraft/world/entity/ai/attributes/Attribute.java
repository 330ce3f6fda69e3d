// Stand-in for Minecraft's Attribute (named by id).
package net.minecraft.world.entity.ai.attributes;

public record Attribute(String id) {}
