// Stand-in for minecraft_mmorpg's affix rules (rarities and the rolled affix data).
package dev.ralvifen.mmorpg.equipment;

public final class AffixRules {
    public enum Rarity {
        NORMAL(0xBFBFBF), COMMON(0xFFFFFF), UNCOMMON(0x55FF55), RARE(0x5599FF), EPIC(0xAA55FF), LEGENDARY(0xFFAA00);
        public final int color;
        Rarity(int color) { this.color = color; }
    }

    public record Roll(Rarity rarity, long seed) {}

    private AffixRules() {}
}
