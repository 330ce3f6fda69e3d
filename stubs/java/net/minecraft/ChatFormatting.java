// Stand-in for Minecraft's ChatFormatting (formats are ignored by the plain text components).
package net.minecraft;

public enum ChatFormatting { GRAY }
