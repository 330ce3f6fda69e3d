// Stand-in for Minecraft's Font: every glyph is 6 px wide, lines 9 px high.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class Font {
    public final int lineHeight = 9;

    /**
     * Every character counts 6 wide here, in width, plainSubstrByWidth and split, unlike
     * Minecraft, whose Font adds up each glyph's own advance, so narrow and wide letters measure
     * the same in this stub.
     */
    public int width(String text) { return 6 * text.length(); }

    public String plainSubstrByWidth(String text, int width) { return text.substring(0, Math.clamp(width / 6, 0, text.length())); }

    /** Word-wraps to the width; a word longer than a line is cut. */
    public List<FormattedCharSequence> split(Component text, int width) {
        int max = Math.max(1, width / 6);
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                String next = line.isEmpty() ? word : line + " " + word;
                if (next.length() <= max) { line = next; continue; }
                if (!line.isEmpty()) lines.add(line);
                for (line = word; line.length() > max; line = line.substring(max)) lines.add(line.substring(0, max));
            }
            lines.add(line);
        }
        return lines.stream().map(l -> (FormattedCharSequence) () -> l).toList();
    }
}
