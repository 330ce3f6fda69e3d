// Stand-in for Minecraft's TagKey: a named plain list of member ids.
package net.minecraft.tags;

import java.util.Set;
import net.minecraft.resources.Identifier;

public record TagKey<T>(Identifier location, Set<String> members) {
    public boolean contains(Identifier id) { return id != null && members.contains(id.toString()); }
}
