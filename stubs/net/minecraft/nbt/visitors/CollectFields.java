// Stand-in for Minecraft's CollectFields (not served by any registry): only the members this mod calls.
package net.minecraft.nbt.visitors;

import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.nbt.Tag;

/** Keeps only the selected fields of the tag it visits, at the same paths; the result is null until then. */
public class CollectFields implements StreamTagVisitor {
    private final List<FieldSelector> selectors;
    private Tag result;

    public CollectFields(FieldSelector... selectors) {
        this.selectors = List.of(selectors);
    }

    @Override
    public void visitRoot(Tag root) {
        if (!(root instanceof CompoundTag compound)) return;
        CompoundTag collected = new CompoundTag();
        for (FieldSelector selector : selectors) {
            CompoundTag source = compound;
            CompoundTag target = collected;
            for (String part : selector.path()) {
                if (!source.contains(part, Tag.TAG_COMPOUND)) {
                    source = null;
                    break;
                }
                source = source.getCompound(part);
                if (!target.contains(part, Tag.TAG_COMPOUND)) target.put(part, new CompoundTag());
                target = target.getCompound(part);
            }
            if (source != null && source.contains(selector.name(), selector.type().id()))
                target.put(selector.name(), source.get(selector.name()).copy());
        }
        result = collected;
    }

    public Tag getResult() {
        return result;
    }
}
