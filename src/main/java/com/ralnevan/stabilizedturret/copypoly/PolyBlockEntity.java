/*
 * Keeps a block's editable polyhedron shape in two linked forms: a PolyShape document that edits
 * act on, and the Polyhedron geometry used for collision, outline and rendering. Edits enter
 * through setPoly, setDocument or stageDocument. Staging validates the document, swaps in the
 * geometry and bumps the revision, and publishGeometryChange then syncs the block, stamps the edit
 * time, updates neighbours and tells PhysicsCompat. Collision and outline VoxelShapes are built
 * lazily from the geometry and cleared whenever it is replaced. write and read persist geometry,
 * document, the unchecked flag, the connected-texture flag and any explicit collision boxes, and
 * read falls back to a cube when stored data fails to parse.
 */
package com.ralnevan.stabilizedturret.copypoly;

import com.ralnevan.stabilizedturret.copypoly.api.PolyShape;
import com.ralnevan.stabilizedturret.copypoly.compat.PhysicsCompat;
import com.ralnevan.stabilizedturret.copypoly.geometry.PolyOutlineShape;
import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron;
import com.simibubi.create.content.contraptions.StructureTransform;
import com.simibubi.create.content.decoration.copycat.CopycatBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

public class PolyBlockEntity extends CopycatBlockEntity {
    /**
     * Model data keys for the renderer; getModelData fills them with the visible geometry and the
     * material plus connected-texture flag.
     */
    public static final ModelProperty<Polyhedron> GEOMETRY = new ModelProperty<>();
    public static final ModelProperty<TextureSettings> TEXTURE_SETTINGS = new ModelProperty<>();
    /**
     * NBT key that is written only while connected textures are turned off.
     */
    static final String DISABLE_CONNECTED_TEXTURES = "DisableConnectedTextures";

    public record TextureSettings(BlockState material, boolean enabled) {
    }

    /**
     * Both forms start as the unit cube, and every setter and read keep poly and document in step.
     */
    private Polyhedron poly = Polyhedron.CUBE;
    private PolyShape document = PolyShape.fromGeometry(Polyhedron.CUBE);
    /**
     * Client-only render override; visualGeometry prefers it over poly, and null means poly is
     * shown.
     */
    private Polyhedron clientPreview;
    /**
     * Lazy caches, where null means rebuild from poly on the next call; replaceGeometry and read
     * reset both.
     */
    private VoxelShape shape, outline;
    /**
     * Incremented on each geometry replacement and saved by write but not writeSafe; read
     * overwrites it, giving 0 when the key is absent.
     */
    private int revision;
    /**
     * True when poly came from uncheckedGeometry, either because a confirmed document failed to
     * compile or because explicit collision boxes were supplied.
     */
    private boolean unchecked;
    private boolean connectedTextures = true;
    /**
     * Explicit collision boxes in pixel units staged with the document; null means collision comes
     * from the geometry itself.
     */
    private java.util.List<Polyhedron.Box> surfaceCollision;
    /**
     * Starting at half of Long.MIN_VALUE keeps gameTime - lastEdit from overflowing while still
     * letting the first edit through at once.
     */
    private long lastEdit = Long.MIN_VALUE / 2;

    public PolyBlockEntity(BlockPos pos, BlockState state) {
        super(Copypoly.ENTITY.get(), pos, state);
    }

    public Polyhedron poly() {
        return this.poly;
    }

    Polyhedron visualGeometry() {
        return this.clientPreview == null ? this.poly : this.clientPreview;
    }

    public PolyShape document() {
        return this.document;
    }

    public int revision() {
        return this.revision;
    }

    public boolean connectedTextures() {
        return this.connectedTextures;
    }

    public void setConnectedTextures(boolean enabled) {
        // Only a real change triggers a sync.
        if (this.connectedTextures == enabled)
            return;
        this.connectedTextures = enabled;
        this.notifyUpdate();
    }

    public boolean canBeginEdit() {
        // Throttles edits to one per 4 game ticks: after an edit at tick 100, edits are refused
        // until tick 104. No level means no editing.
        return this.level != null && this.level.getGameTime() - this.lastEdit >= 4L;
    }

    public boolean tryBeginEdit() {
        if (!canBeginEdit())
            return false;
        // Stamping here makes every further call within the next 4 ticks fail.
        this.lastEdit = this.level.getGameTime();
        return true;
    }

    public void setPoly(Polyhedron value) {
        // Rejects shapes reaching outside one block; the document is rebuilt from the geometry and
        // the change is published at once.
        if (value.editBounds().multiBlock())
            throw new IllegalArgumentException("range");
        this.document = PolyShape.fromGeometry(value);
        updateGeometry(value);
    }

    public void setDocument(PolyShape value) {
        // Stages unconfirmed, so an invalid document throws before anything is published.
        stageDocument(value);
        publishGeometryChange();
    }

    /**
     * Stages without syncing; the caller must later call publishGeometryChange or clients won't
     * see the change.
     */
    public void stageDocument(PolyShape value) {
        stageDocument(value, false, null);
    }

    public void setDocument(PolyShape value, boolean confirmed) {
        stageDocument(value, confirmed, null);
        publishGeometryChange();
    }

    /**
     * Every throw happens before any field is written, so a rejected document leaves the entity as
     * it was.
     */
    public void stageDocument(PolyShape value, boolean confirmed, java.util.List<Polyhedron.Box> collision) {
        if (value.bounds().multiBlock())
            throw new IllegalArgumentException("range");
        // The repaired document, not the argument, is what gets stored and compiled.
        value = value.repairForApply();
        Polyhedron geometry;
        boolean forced = false;
        try {
            geometry = value.compile().geometry();
        } catch (IllegalArgumentException invalid) {
            // Without confirmation a compile failure propagates; with it, the raw geometry is
            // accepted and marked unchecked.
            if (!confirmed)
                throw invalid;
            geometry = value.uncheckedGeometry();
            forced = true;
        }
        // Explicit collision boxes always force unchecked geometry, even when the compile
        // succeeded.
        if (collision != null) {
            geometry = value.uncheckedGeometry().withCollisionBoxes(collision);
            forced = true;
        }
        this.document = value;
        this.unchecked = forced;
        // Copied so later changes to the caller's list can't reach the stored boxes.
        this.surfaceCollision = collision == null ? null : java.util.List.copyOf(collision);
        replaceGeometry(geometry);
    }

    private void updateGeometry(Polyhedron value) {
        // Plain geometry carries no explicit collision, so both overrides are cleared.
        this.unchecked = false;
        this.surfaceCollision = null;
        replaceGeometry(value);
        publishGeometryChange();
    }

    /**
     * Invalidates caches and bumps the revision but doesn't sync; callers publish separately.
     */
    private void replaceGeometry(Polyhedron value) {
        this.poly = value;
        this.shape = null;
        this.outline = null;
        this.revision++;
    }

    public void publishGeometryChange() {
        // Before the entity is in a level nothing is synced and the edit time isn't stamped.
        if (this.level == null)
            return;
        this.lastEdit = this.level.getGameTime();
        notifyUpdate();
        // Neighbours are told because the block's solid shape may have changed.
        this.level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
        PhysicsCompat.shapeChanged(this.level, worldPosition);
    }

    /**
     * Unions the collision boxes, given in pixels from 0 to 16, scaled to block units, so x 0 to 8
     * becomes 0 to 0.5. Boxes are joined unoptimized and optimized once at the end, and an empty
     * list gives an empty shape.
     */
    public VoxelShape shape() {
        if (this.shape == null) {
            VoxelShape built = Shapes.empty();
            for (Polyhedron.Box b : this.poly.collisionBoxes()) {
                built = Shapes.joinUnoptimized(built,
                        Shapes.box(
                                b.x0() / 16.0,
                                b.y0() / 16.0,
                                b.z0() / 16.0,
                                b.x1() / 16.0,
                                b.y1() / 16.0,
                                b.z1() / 16.0),
                        BooleanOp.OR);
            }
            this.shape = built.optimize();
        }
        return this.shape;
    }

    public VoxelShape outline() {
        if (this.outline == null) {
            // Built from the collision shape and the geometry, so the first call also builds
            // shape().
            this.outline = new PolyOutlineShape(shape(), this.poly);
        }
        return this.outline;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        PhysicsCompat.shapeChanged(this.level, worldPosition);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean packet) {
        super.write(tag, registries, packet);
        // Only the full write stores Revision; writeSafe writes the same data without it.
        tag.putIntArray("Points", this.poly.packed());
        tag.putInt("Revision", this.revision);
        writeFaces(tag);
    }

    @Override
    public void writeSafe(CompoundTag tag, HolderLookup.Provider registries) {
        super.writeSafe(tag, registries);
        tag.putIntArray("Points", this.poly.packed());
        writeFaces(tag);
    }

    private void writeFaces(CompoundTag tag) {
        // Stale keys are removed so a reused tag doesn't keep faces or a graph from an earlier
        // shape.
        if (this.poly.freeform()) {
            tag.putIntArray("Faces", this.poly.packedTriangles());
        } else {
            tag.remove("Faces");
        }
        // read uses the presence of VertexGraph to choose between the document path and the
        // Points/Faces path.
        if (this.document.managed()) {
            tag.putIntArray("VertexGraph", this.document.packed());
        } else {
            tag.remove("VertexGraph");
        }
        tag.putBoolean("SurfaceUnchecked", this.unchecked);
        if (this.connectedTextures) {
            tag.remove(DISABLE_CONNECTED_TEXTURES);
        } else {
            // An absent flag restores the default for existing and cloned blocks.
            tag.putBoolean(DISABLE_CONNECTED_TEXTURES, true);
        }
        if (this.surfaceCollision == null) {
            tag.remove("SurfaceCollision");
        } else {
            // Six ints per box, each coordinate times 1000 rounded, so 12.5 pixels is stored as
            // 12500; read accepts only 0 to 16000.
            int[] data = new int[this.surfaceCollision.size() * 6];
            int i = 0;
            for (Polyhedron.Box box : this.surfaceCollision) {
                for (double n : new double[] {
                        box.x0(), box.y0(), box.z0(),
                        box.x1(), box.y1(), box.z1() }) {
                    data[i++] = (int) Math.round(n * 1000.0);
                }
            }
            tag.putIntArray("SurfaceCollision", data);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean packet) {
        super.read(tag, registries, packet);
        boolean oldConnections = this.connectedTextures;
        // An absent key reads as false, which leaves connected textures on.
        this.connectedTextures = !tag.getBoolean(DISABLE_CONNECTED_TEXTURES);
        // Kept to detect by identity whether this read replaced the geometry.
        Polyhedron previous = this.poly;
        try {
            this.unchecked = tag.getBoolean("SurfaceUnchecked");
            this.surfaceCollision = null;
            if (tag.contains("VertexGraph")) {
                this.document = PolyShape.fromPacked(tag.getIntArray("VertexGraph"));
                // Unchecked documents rebuild raw geometry; otherwise compile, whose failure drops
                // to the cube fallback.
                this.poly = this.unchecked
                        ? this.document.uncheckedGeometry()
                        : this.document.compile().geometry();
                // Stored collision is honoured only for an unchecked document with a vertex graph.
                if (this.unchecked && tag.contains("SurfaceCollision")) {
                    int[] data = tag.getIntArray("SurfaceCollision");
                    // Length must be a whole number of boxes and at most 64 boxes.
                    if (data.length % 6 != 0 || data.length > 64 * 6)
                        throw new IllegalArgumentException("range");
                    java.util.ArrayList<Polyhedron.Box> boxes = new java.util.ArrayList<>();
                    for (int i = 0; i < data.length; i += 6) {
                        for (int j = 0; j < 6; j++) {
                            // Each coordinate must lie within 0 to 16 pixels once divided by 1000.
                            if (data[i + j] < 0 || data[i + j] > 16000)
                                throw new IllegalArgumentException("range");
                        }
                        // Each box needs strictly positive size on all three axes.
                        if (data[i] >= data[i + 3] || data[i + 1] >= data[i + 4]
                                || data[i + 2] >= data[i + 5])
                            throw new IllegalArgumentException("range");
                        boxes.add(new Polyhedron.Box(
                                data[i] / 1000.0, data[i + 1] / 1000.0, data[i + 2] / 1000.0,
                                data[i + 3] / 1000.0, data[i + 4] / 1000.0, data[i + 5] / 1000.0));
                    }
                    this.surfaceCollision = java.util.List.copyOf(boxes);
                    this.poly = this.poly.withCollisionBoxes(this.surfaceCollision);
                }
            } else {
                // Path without a graph: Points plus Faces, where an absent Faces key reads as an
                // empty array; no Points means the cube.
                this.poly = tag.contains("Points")
                        ? Polyhedron.fromPacked(tag.getIntArray("Points"), tag.getIntArray("Faces"))
                        : Polyhedron.CUBE;
                this.document = PolyShape.fromGeometry(this.poly);
            }
        } catch (IllegalArgumentException invalid) {
            this.unchecked = false;
            this.surfaceCollision = null;
            this.poly = Polyhedron.CUBE;
            this.document = PolyShape.fromGeometry(this.poly);
        }
        this.revision = tag.getInt("Revision");
        // Caches are dropped and physics told only when a different geometry object was installed.
        if (previous != this.poly) {
            this.shape = null;
            this.outline = null;
            PhysicsCompat.shapeChanged(this.level, worldPosition);
        }
        // Only packet reads on a live level redraw, and only when geometry or the texture flag
        // actually changed.
        if (packet && this.level != null
                && (previous != this.poly || oldConnections != this.connectedTextures)) {
            redrawSurface();
        }
    }

    public void setClientPreview(Polyhedron value) {
        // Ignored off the client and for the same reference; passing null clears the preview,
        // since visualGeometry then falls back to poly.
        if (this.level == null || !this.level.isClientSide || this.clientPreview == value)
            return;
        this.clientPreview = value;
        redrawSurface();
    }

    private void redrawSurface() {
        // Model data is refreshed before the block update so the re-render picks up the new
        // geometry.
        requestModelDataUpdate();
        this.level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override
    public ModelData getModelData() {
        return super.getModelData().derive()
                .with(GEOMETRY, visualGeometry())
                .with(TEXTURE_SETTINGS, new TextureSettings(getMaterial(), this.connectedTextures))
                .build();
    }

    @Override
    public void transform(BlockEntity be, StructureTransform transform) {
        // Points are turned into block units, moved by the structure transform without offset,
        // then brought back to pixels and clamped into the block.
        super.transform(be, transform);
        PolyShape transformed = this.document.transformPositions(point -> {
            Vec3 v = transform.applyWithoutOffset(new Vec3(
                    point.x() / 16.0, point.y() / 16.0, point.z() / 16.0));
            return new Polyhedron.Point(pixelCoordinate(v.x), pixelCoordinate(v.y), pixelCoordinate(v.z));
        });
        // Each stored box is rebuilt as the axis-aligned bounds of its 8 transformed corners; the
        // 16 and 0 starting values are overwritten by the first corner.
        java.util.List<Polyhedron.Box> collision = null;
        if (this.surfaceCollision != null) {
            java.util.ArrayList<Polyhedron.Box> boxes = new java.util.ArrayList<>();
            for (Polyhedron.Box box : this.surfaceCollision) {
                double x0 = 16, y0 = 16, z0 = 16, x1 = 0, y1 = 0, z1 = 0;
                for (double x : new double[] { box.x0(), box.x1() }) {
                    for (double y : new double[] { box.y0(), box.y1() }) {
                        for (double z : new double[] { box.z0(), box.z1() }) {
                            Vec3 v = transform.applyWithoutOffset(new Vec3(
                                    x / 16.0, y / 16.0, z / 16.0));
                            double px = pixelCoordinate(v.x), py = pixelCoordinate(v.y),
                                    pz = pixelCoordinate(v.z);
                            x0 = Math.min(x0, px);
                            y0 = Math.min(y0, py);
                            z0 = Math.min(z0, pz);
                            x1 = Math.max(x1, px);
                            y1 = Math.max(y1, py);
                            z1 = Math.max(z1, pz);
                        }
                    }
                }
                boxes.add(new Polyhedron.Box(x0, y0, z0, x1, y1, z1));
            }
            collision = java.util.List.copyOf(boxes);
        }
        // Passing the current unchecked flag as confirmation keeps an accepted unchecked shape
        // valid after rotation or mirroring.
        stageDocument(transformed, this.unchecked, collision);
        publishGeometryChange();
    }

    private static double pixelCoordinate(double blockCoordinate) {
        // Clamps to the block, scales to pixels and rounds to thousandths: 0.3 gives 4.8, 1.2
        // clamps to 16.0, and 0.12345 gives 1975.2, rounded to 1975, so 1.975.
        return Math.round(Math.clamp(blockCoordinate, 0.0, 1.0) * 16.0 * 1000.0) / 1000.0;
    }
}
