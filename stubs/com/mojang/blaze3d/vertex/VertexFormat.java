// Stand-in for com.mojang.blaze3d.vertex.VertexFormat (host/library code not served by any registry): only the members this mod calls.
package com.mojang.blaze3d.vertex;

/** A named vertex layout with its size in bytes. */
public class VertexFormat {
    private final String name;
    private final int vertexSize;

    public VertexFormat(String name, int vertexSize) {
        this.name = name;
        this.vertexSize = vertexSize;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    @Override
    public String toString() {
        return "VertexFormat[" + name + "]";
    }

    public enum Mode {
        LINES,
        DEBUG_LINES,
        TRIANGLES,
        QUADS;

        public int indexCount(int vertices) {
            return this == QUADS ? vertices / 4 * 6 : vertices;
        }
    }

    public enum IndexType {
        SHORT(2),
        INT(4);

        public final int bytes;

        IndexType(int bytes) {
            this.bytes = bytes;
        }

        public static IndexType least(int indexCount) {
            return (indexCount & -65536) != 0 ? INT : SHORT;
        }
    }
}
