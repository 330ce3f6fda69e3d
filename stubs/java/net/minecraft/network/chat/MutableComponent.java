// Stand-in for Minecraft's MutableComponent: plain text; styles are ignored.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class MutableComponent implements Component {
    private String text;
    MutableComponent(String text) { this.text = text; }
    public String getString() { return text; }
    public MutableComponent append(Component other) { text += other.getString(); return this; }
    /**
     * Returns the text unchanged; Minecraft applies the format to the component's style.
     */
    public MutableComponent withStyle(ChatFormatting format) { return this; }
    @Override public boolean equals(Object o) { return o instanceof Component c && c.getString().equals(text); }
    @Override public int hashCode() { return text.hashCode(); }
    @Override public String toString() { return text; }
}
