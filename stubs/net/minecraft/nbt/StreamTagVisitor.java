// Stand-in for Minecraft's StreamTagVisitor (not served by any registry): here it is handed the whole tag read by
// NbtIo.parse, and keeps what it wants of it.
package net.minecraft.nbt;

public interface StreamTagVisitor {
    void visitRoot(Tag root);
}
