// Stand-in for Sable's ClientSubLevel (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import net.minecraft.client.Camera;
import net.minecraft.client.PrioritizeChunkUpdates;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.RenderRegionCache;

/** Client side of a sub-level: the pose it is drawn at between ticks. */
public class ClientSubLevel extends SubLevel {
    private final Pose3d renderPose = new Pose3d();
    private final RenderData renderData = new RenderData();
    private int latestSkyLightScale = 15;

    public ClientSubLevel(ClientLevel level, UUID uniqueId, LevelPlot plot) {
        super(level, uniqueId, plot);
    }

    @Override
    public ClientLevel getLevel() {
        return (ClientLevel) super.getLevel();
    }

    /** The pose between the last and the current tick, {@code partialTick} of the way. */
    public Pose3dc renderPose(float partialTick) {
        Pose3d from = lastPose();
        Pose3d to = logicalPose();
        renderPose.set(to);
        from.position().lerp(to.position(), partialTick, renderPose.position());
        from.orientation().slerp(to.orientation(), partialTick, renderPose.orientation());
        from.rotationPoint().lerp(to.rotationPoint(), partialTick, renderPose.rotationPoint());
        from.scale().lerp(to.scale(), partialTick, renderPose.scale());
        return renderPose;
    }

    /** The pose of the last {@link #renderPose(float)} call. */
    public Pose3dc renderPose() {
        return renderPose;
    }

    public RenderData getRenderData() {
        return renderData;
    }

    /** Sky light reaching this sub-level, 0 to 15. */
    public int getLatestSkyLightScale() {
        return latestSkyLightScale;
    }

    public void setLatestSkyLightScale(int scale) {
        this.latestSkyLightScale = scale;
    }

    /** Scales the sky-light part of a packed light value by this sub-level's sky light. */
    public int scaleLightColor(int packedLight) {
        int block = packedLight & 0xFFFF;
        int sky = (packedLight >>> 16) & 0xFFFF;
        return block | (sky * latestSkyLightScale / 15) << 16;
    }

    /** Compiled render sections of the sub-level; nothing is drawn by the stand-in. */
    public static class RenderData {
        public void setDirty(int sectionX, int sectionY, int sectionZ, boolean playerChanged) {
        }

        public void compileSections(PrioritizeChunkUpdates priority, RenderRegionCache cache, Camera camera) {
        }
    }
}
