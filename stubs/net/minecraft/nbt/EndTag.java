// Stand-in for Minecraft's EndTag (not served by any registry): only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;

public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();
    public static final TagType<EndTag> TYPE = new TagType<>(TAG_END, "END", (in, depth, acc) -> INSTANCE);

    private EndTag() {
    }

    @Override public byte getId() { return TAG_END; }

    @Override public TagType<EndTag> getType() { return TYPE; }

    @Override public EndTag copy() { return this; }

    @Override public void write(DataOutput output) { }

    @Override public String toString() { return "END"; }
}
