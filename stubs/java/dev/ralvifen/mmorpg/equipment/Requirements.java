// Stand-in for minecraft_mmorpg's equip requirements and equipment profiles.
package dev.ralvifen.mmorpg.equipment;

public record Requirements(int level) {
    public enum Profile { ARMOR, WEAPON, TOOL }
}
