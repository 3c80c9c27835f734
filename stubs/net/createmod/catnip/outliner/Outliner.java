// Stand-in for catnip's Outliner (not served by any registry): only the members this mod calls.
package net.createmod.catnip.outliner;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/** Holds the outlines shown by slot; nothing is drawn. */
public final class Outliner {
    private static final Outliner INSTANCE = new Outliner();
    private final Map<Object, OutlineParams> outlines = new HashMap<>();

    private Outliner() {
    }

    public static Outliner getInstance() {
        return INSTANCE;
    }

    /**
     * Each call replaces the slot's params with fresh defaults, whereas catnip's Outliner keeps
     * the slot's outline and only moves its ends.
     */
    public OutlineParams showLine(Object slot, Vec3 start, Vec3 end) {
        OutlineParams params = new OutlineParams(start, end);
        outlines.put(slot, params);
        return params;
    }

    public static final class OutlineParams {
        public final Vec3 start;
        public final Vec3 end;
        private int color = 0xFFFFFF;
        private float lineWidth = 1 / 32f;
        private boolean lineNormals = true;

        OutlineParams(Vec3 start, Vec3 end) {
            this.start = start;
            this.end = end;
        }

        public OutlineParams colored(int color) {
            this.color = color;
            return this;
        }

        public OutlineParams disableLineNormals() {
            lineNormals = false;
            return this;
        }

        public OutlineParams lineWidth(float width) {
            lineWidth = width;
            return this;
        }
    }
}
