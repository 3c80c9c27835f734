// Stand-in for net.minecraft.client.renderer.chunk.SectionRenderDispatcher (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.renderer.chunk;

/** Compiles chunk sections for drawing; here nothing is compiled. */
public class SectionRenderDispatcher {
    public static class RenderSection {
        public RenderSection(SectionRenderDispatcher dispatcher, int index, int x, int y, int z) {
        }

        public void setDirty(boolean playerChanged) {
        }

        public void releaseBuffers() {
        }
    }
}
