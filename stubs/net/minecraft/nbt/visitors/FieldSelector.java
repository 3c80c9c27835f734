// Stand-in for Minecraft's FieldSelector (not served by any registry): only the members this mod calls.
package net.minecraft.nbt.visitors;

import java.util.List;
import net.minecraft.nbt.TagType;

/** A field of a given type, at a path of compound names below the root. */
public record FieldSelector(List<String> path, TagType<?> type, String name) {
    public FieldSelector(TagType<?> type, String name) {
        this(List.of(), type, name);
    }
}
