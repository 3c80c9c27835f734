/*
 * Holds a block's armor damage, which is a list of bores plus an optional edited mesh, and derives
 * from it a carved mesh, collision boxes, voxel shapes and an editable snapshot on demand. Every
 * derived value is cached against the base polyhedron passed in. mesh(base) rebuilds the cache
 * when that base instance changes, and invalidate clears all caches and bumps stamp so callers can
 * notice changes. Adding bores and appending reads reuse the previous mesh and subtract only the
 * new bores. write and read persist bores as rows of doubles next to the edited mesh's saved tag,
 * and read(tag, base) can adopt another instance's caches when its saved form matches.
 */
package com.ralnevan.stabilizedturret.content.armor;

import com.ralnevan.stabilizedturret.config.FireControlSettings;
import com.ralnevan.stabilizedturret.copypoly.api.PolyShape;
import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron;
import com.simibubi.create.content.contraptions.StructureTransform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The persistent authored armor-perforation set and its derived solid. */
public final class ArmorDamage {
	public static final String TAG = "FireControlArmorBores";
	public static final String EDITED_TAG = "FireControlArmorEditedMesh";

	/**
	 * Always replaced by an unmodifiable list and never mutated in place, so read(tag, base) can
	 * share the source instance's list.
	 */
	private List<ArmorHole> holes = List.of();
	private EditableArmorMesh edited;
	/**
	 * Null means not yet determined, false means the edited mesh passed validation, and true means
	 * validation threw; install leaves it null for confirmed meshes so editedSurfaceContact()
	 * checks lazily.
	 */
	private Boolean editedSurfaceContact;
	private ArmorMesh clientPreview;
	/**
	 * Incremented by every invalidate, including incremental adds and cache adoption in read(tag,
	 * base).
	 */
	private int stamp;

	/* Derived caches. */
	private Polyhedron cachedBase;
	private ArmorMesh mesh;
	private List<AABB> boxes;
	private VoxelShape shape;
	private VoxelShape selectionShape;
	private EditableArmorMesh editableCache;

	public List<ArmorHole> holes() {
		return holes;
	}

	/** Whether any bores or an edited mesh are present. */
	public boolean damaged() {
		return edited != null || !holes.isEmpty();
	}

	public int stamp() {
		return stamp;
	}

	/** Clears retained bores while keeping any edited mesh. */
	public boolean clearHoles() {
		if (holes.isEmpty()) return false;
		holes = List.of();
		invalidate();
		return true;
	}

	/** Editable working geometry for the given base. */
	public EditableArmorMesh editable(Polyhedron base) {
		return editable(base, PolyShape.fromGeometry(base));
	}

	/** Editable working geometry whose fresh state is drawn from the given document. */
	public EditableArmorMesh editable(Polyhedron base, PolyShape document) {
		mesh(base);
		if (editableCache == null) {
			// An edited mesh whose kinds include -1 is neither reused directly nor used as
			// controls; the document's reference controls replace it.
			boolean legacy = edited != null && edited.kinds().contains(-1);
			// An edited mesh with no bores is returned as is; otherwise the carved mesh is
			// combined with the edited controls, or with the reference controls when there is no
			// usable edit.
			editableCache = edited != null && holes.isEmpty() && !legacy ? edited
					: EditableArmorMesh.from(mesh,
					edited != null && !legacy ? edited : EditableArmorMesh.reference(document));
		}
		return editableCache;
	}

	/** Installs an edited mesh, discarding retained bores. */
	public void install(EditableArmorMesh value) {
		install(value, false);
	}

	public void install(EditableArmorMesh value, boolean confirmed) {
		install(value, confirmed, false);
	}

	/** Installs an edited mesh while keeping retained bores. */
	public void installKeepingHoles(EditableArmorMesh value, boolean confirmed) {
		install(value, confirmed, true);
	}

	private void install(EditableArmorMesh value, boolean confirmed, boolean keepHoles) {
		// Validation runs before any field is assigned, so a failing unconfirmed install leaves
		// the previous state intact.
		value = value.repairForApply();
		if (!confirmed) value.validate();
		edited = value;
		// False records the validation that just passed; a confirmed install skipped validation,
		// so the answer is left unknown.
		editedSurfaceContact = confirmed ? null : false;
		if (!keepHoles) holes = List.of();
		invalidate();
	}

	/** Discards retained bores and the edited mesh. */
	public void clearGeometryEdits() {
		holes = List.of();
		clearEditedMesh();
	}

	void clearEditedMesh() {
		edited = null;
		editedSurfaceContact = null;
		invalidate();
	}

	/** Mesh rendered instead of the derived one while set. */
	public void setClientPreview(ArmorMesh value) {
		clientPreview = value;
	}

	public ArmorMesh renderMesh(Polyhedron base) {
		return clientPreview == null ? mesh(base) : clientPreview;
	}

	private boolean canAddHole(ArmorHole hole) {
		// The per-block bore limit comes from settings, and a bore already covered by an existing
		// one is rejected as redundant.
		return holes.size() < FireControlSettings.armorMaxHolesPerBlock()
				&& holes.stream().noneMatch(existing -> existing.covers(hole));
	}

	public boolean add(ArmorHole hole) {
		if (!canAddHole(hole)) return false;
		// The old base and mesh are captured before invalidate clears them, so they can be
		// restored with only the new bore subtracted.
		Polyhedron oldBase = cachedBase;
		ArmorMesh oldMesh = mesh;
		ArrayList<ArmorHole> next = new ArrayList<>(holes);
		next.add(hole);
		holes = List.copyOf(next);
		invalidate();
		if (oldBase != null && oldMesh != null) {
			cachedBase = oldBase;
			// An unedited open base is never carved in mesh(base), so its old mesh is kept
			// unchanged to match what a rebuild would give.
			mesh = edited == null && !oldBase.closed() ? oldMesh : oldMesh.subtract(hole);
		}
		return true;
	}

	/** Adds a bore only if it actually removes volume from the current mesh. */
	public boolean perforate(Polyhedron base, ArmorHole hole) {
		// An unedited open base cannot be carved, so it rejects the bore before any geometry work
		// is done.
		if (!canAddHole(hole) || edited == null && !base.closed()) return false;
		ArmorMesh previous = mesh(base);
		ArmorMesh carved = previous.subtract(hole);
		// A bore that removes no more than 1e-12 of volume, such as one that only grazes empty
		// space, is not recorded.
		if (previous.volume() - carved.volume() <= 1.0E-12) return false;
		ArrayList<ArmorHole> next = new ArrayList<>(holes);
		next.add(hole);
		holes = List.copyOf(next);
		invalidate();
		// The caches are refilled after invalidate so the already carved mesh is reused rather
		// than rebuilt.
		cachedBase = base;
		mesh = carved;
		return true;
	}

	public void invalidate() {
		cachedBase = null;
		mesh = null;
		boxes = null;
		shape = null;
		selectionShape = null;
		editableCache = null;
		stamp++;
	}

	/** The edited mesh, or the base mesh, before retained bores are subtracted from it. */
	public ArmorMesh meshWithoutHoles(Polyhedron base) {
		return edited == null ? ArmorMesh.of(base) : edited.mesh();
	}

	/** The edited mesh, or the unbored base combined with the document's reference controls. */
	public EditableArmorMesh editorSnapshot(Polyhedron base, PolyShape document) {
		return edited != null ? edited
				: EditableArmorMesh.from(ArmorMesh.of(base), EditableArmorMesh.reference(document));
	}

	/** The edited mesh, or the reference controls when nothing was edited. */
	EditableArmorMesh controlsWithoutHoles(PolyShape reference) {
		return edited == null ? EditableArmorMesh.reference(reference) : edited;
	}

	public ArmorMesh mesh(Polyhedron base) {
		if (cachedBase != base || mesh == null) {
			mesh = meshWithoutHoles(base);
			// Bores are kept but not subtracted for an unedited open base, whose mesh stays the
			// plain base.
			if (edited != null || base.closed())
				for (ArmorHole hole : holes) mesh = mesh.subtract(hole);
			cachedBase = base;
			// Boxes, shapes and the editable snapshot all derive from mesh, so they are dropped
			// whenever it is rebuilt.
			boxes = null;
			shape = null;
			selectionShape = null;
			editableCache = null;
		}
		return mesh;
	}

	public double volume(Polyhedron base) {
		return mesh(base).volume();
	}

	/** Collision boxes; axis-aligned bores are cut from the base boxes directly when that stays small. */
	public List<AABB> boxes(Polyhedron base) {
		mesh(base);
		if (boxes == null) {
			// For an unedited base this follows double-sided rendering; for an edited mesh it is
			// true when that mesh fails validation.
			boolean surfaceContact = edited == null ? base.renderBothSides() : editedSurfaceContact();
			// Fast path used when nothing was edited and every bore is an axis-aligned box; base
			// collision boxes are in sixteenths of a block and are scaled to block units.
			if (edited == null && holes.stream().allMatch(h -> h.axisAlignedBox() != null)) {
				List<AABB> result = base.collisionBoxes().stream()
						.map(b -> new AABB(b.x0() / 16.0, b.y0() / 16.0, b.z0() / 16.0,
								b.x1() / 16.0, b.y1() / 16.0, b.z1() / 16.0))
						.toList();
				// Each bore splits every current box, so the count can grow by up to six boxes per
				// intersected box per bore.
				for (ArmorHole hole : holes) {
					ArrayList<AABB> next = new ArrayList<>();
					for (AABB box : result)
						subtractBox(box, hole.axisAlignedBox(), next);
					result = next;
				}
				// The mesh-based contact builder is used instead when the split produces 512 or
				// more boxes or too many distinct coordinates on an axis.
				boxes = result.size() < 512 && coordinateLimit(result)
						? List.copyOf(result)
						: ArmorMeshContacts.build(mesh, surfaceContact);
			} else boxes = ArmorMeshContacts.build(mesh, surfaceContact);
		}
		return boxes;
	}

	private boolean editedSurfaceContact() {
		if (edited == null) return false;
		/* Caches whether the edited mesh fails validation. */
		if (editedSurfaceContact == null)
			try {
				edited.validate();
				editedSurfaceContact = false;
			} catch (IllegalArgumentException unfinished) {
				editedSurfaceContact = true;
			}
		return editedSurfaceContact;
	}

	/**
	 * Counts distinct box edge coordinates separately on each axis and allows at most 65 per axis.
	 */
	private static boolean coordinateLimit(List<AABB> boxes) {
		HashSet<Double> x = new HashSet<>(), y = new HashSet<>(), z = new HashSet<>();
		for (AABB b : boxes) {
			x.add(b.minX);
			x.add(b.maxX);
			y.add(b.minY);
			y.add(b.maxY);
			z.add(b.minZ);
			z.add(b.maxZ);
		}
		return x.size() <= 65 && y.size() <= 65 && z.size() <= 65;
	}

	/**
	 * Splits b around the intersection i into up to six slabs: full X slabs on either side, then Y
	 * slabs within i's X span, then Z slabs within i's X and Y span. For example, b=[0,1]^3 and a
	 * hole of [0.25,0.75]^3 leave six boxes around the removed centre cube.
	 */
	private static void subtractBox(AABB b, AABB hole, List<AABB> out) {
		if (!b.intersects(hole)) {
			out.add(b);
			return;
		}
		AABB i = b.intersect(hole);
		addBox(out, b.minX, b.minY, b.minZ, i.minX, b.maxY, b.maxZ);
		addBox(out, i.maxX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
		addBox(out, i.minX, b.minY, b.minZ, i.maxX, i.minY, b.maxZ);
		addBox(out, i.minX, i.maxY, b.minZ, i.maxX, b.maxY, b.maxZ);
		addBox(out, i.minX, i.minY, b.minZ, i.maxX, i.maxY, i.minZ);
		addBox(out, i.minX, i.minY, i.maxZ, i.maxX, i.maxY, b.maxZ);
	}

	private static void addBox(List<AABB> boxes, double x0, double y0, double z0, double x1, double y1, double z1) {
		// Slabs thinner than 1e-9 on any axis are dropped, for example when the hole is flush with
		// a face of b.
		if (x1 - x0 > 1.0E-9 && y1 - y0 > 1.0E-9 && z1 - z0 > 1.0E-9)
			boxes.add(new AABB(x0, y0, z0, x1, y1, z1));
	}

	public VoxelShape shape(Polyhedron base) {
		ArmorMesh geometry = mesh(base);
		// Calling mesh first clears a stale shape when the base instance has changed.
		if (shape == null) shape = new ArmorVoxelShape(boxes(base), geometry);
		return shape;
	}

	/** Projectile shape; closed solids use the projectile-specific variant. */
	public VoxelShape projectileShape(Polyhedron base, BlockGetter level) {
		// The shape cache only ever holds an ArmorVoxelShape built in shape(), so the cast holds.
		ArmorVoxelShape shape = (ArmorVoxelShape) shape(base);
		return closedSolid(base) ? shape.forProjectile(level) : shape;
	}

	/** Whether the current mesh is a closed solid. */
	boolean closedSolid(Polyhedron base) {
		// Closed when an unedited base is not rendered double-sided, or when an edited mesh passes
		// validation.
		return edited == null ? !base.renderBothSides() : !editedSurfaceContact();
	}

	public VoxelShape selectionShape(Polyhedron base) {
		ArmorMesh geometry = mesh(base);
		if (selectionShape == null) selectionShape = ArmorSelectionShape.create(geometry);
		return selectionShape;
	}

	/** Applies the structure transform to retained bores and the edited mesh. */
	public void transform(StructureTransform transform) {
		holes = holes.stream().map(h -> h.transform(transform)).toList();
		if (edited != null) {
			// The images of the unit axes give the linear part; a negative scalar triple product
			// x×y·z means the transform reverses orientation, and that is passed as the flag.
			Vec3 o = transform.applyWithoutOffset(Vec3.ZERO);
			Vec3 x = transform.applyWithoutOffset(new Vec3(1, 0, 0)).subtract(o);
			Vec3 y = transform.applyWithoutOffset(new Vec3(0, 1, 0)).subtract(o);
			Vec3 z = transform.applyWithoutOffset(new Vec3(0, 0, 1)).subtract(o);
			edited = edited.transform(transform::applyWithoutOffset, x.cross(y).dot(z) < 0);
		}
		invalidate();
	}

	public void write(CompoundTag tag) {
		ListTag list = new ListTag();
		for (ArmorHole hole : holes) {
			ListTag row = new ListTag();
			// Each row holds center, u and v as nine doubles followed by the width, ten entries in
			// all.
			for (Vec3 p : List.of(hole.center(), hole.u(), hole.v()))
				for (double n : new double[] { p.x, p.y, p.z }) row.add(DoubleTag.valueOf(n));
			row.add(DoubleTag.valueOf(hole.width()));
			list.add(row);
		}
		// Empty parts are removed rather than written, so stale entries from an earlier write to
		// the same tag do not remain.
		if (holes.isEmpty()) tag.remove(TAG);
		else tag.put(TAG, list);
		if (edited == null) tag.remove(EDITED_TAG);
		else tag.put(EDITED_TAG, edited.save());
	}

	public void read(CompoundTag tag) {
		ArrayList<ArmorHole> next = new ArrayList<>();
		ListTag list = tag.getList(TAG, Tag.TAG_LIST);
		for (int i = 0; i < list.size(); i++) {
			ListTag row = list.getList(i);
			// Rows of any length other than 9 or 10 are skipped, as are rows whose values the
			// ArmorHole constructor rejects.
			if (row.size() != 9 && row.size() != 10) continue;
			try {
				/* Rows without a stored width fall back to the default bore width. */
				ArmorHole hole = new ArmorHole(vec(row, 0), vec(row, 3), vec(row, 6),
						row.size() == 9 ? 0.1875 : row.getDouble(9));
				// Bores whose center lies 4 or more from the origin (squared length 16 or more)
				// are dropped.
				if (hole.center().lengthSqr() < 16.0) next.add(hole);
			} catch (IllegalArgumentException ignored) {}
		}
		EditableArmorMesh loaded = null;
		try {
			// An edited mesh that fails to load is treated as absent.
			if (tag.contains(EDITED_TAG)) loaded = EditableArmorMesh.load(tag.getCompound(EDITED_TAG));
		} catch (IllegalArgumentException invalid) {}
		// Unchanged data keeps every cache and the stamp as they are.
		if (holes.equals(next) && Objects.equals(edited, loaded)) return;
		// Appending means the edited mesh is the same and the old bores are a prefix of the new
		// ones; for example, [A,B] followed by [A,B,C] needs only C subtracted.
		boolean append = Objects.equals(edited, loaded) && next.size() >= holes.size()
				&& next.subList(0, holes.size()).equals(holes);
		int previous = holes.size();
		Polyhedron base = cachedBase;
		ArmorMesh old = mesh;
		holes = List.copyOf(next);
		edited = loaded;
		editedSurfaceContact = null;
		invalidate();
		// Any other change leaves the caches cleared for a full rebuild on the next access.
		if (!append || base == null || old == null) return;
		cachedBase = base;
		mesh = old;
		if (edited != null || base.closed())
			for (int i = previous; i < holes.size(); i++) mesh = mesh.subtract(holes.get(i));
	}

	/** Instance whose derived caches may be reused while loading. */
	private ArmorDamage assemblySource;

	/**
	 * The source is set only while load runs and is restored in finally, even if load throws, so
	 * nested calls see their own source.
	 */
	public void withAssemblySource(ArmorDamage source, Runnable load) {
		ArmorDamage previous = assemblySource;
		assemblySource = source;
		try { load.run(); } finally { assemblySource = previous; }
	}

	/** Reuses the assembly source's derived state when its saved data matches the tag. */
	public void read(CompoundTag tag, Polyhedron base) {
		ArmorDamage source = assemblySource;
		// Caches are only usable when the source built them for this same base instance.
		if (source == null || source.cachedBase != base || source.mesh == null) {
			read(tag);
			return;
		}
		// The source's serialized bores and edited mesh are compared with the incoming tag, and
		// any difference falls back to a full read.
		CompoundTag saved = new CompoundTag();
		source.write(saved);
		if (!Objects.equals(saved.get(TAG), tag.get(TAG))
				|| !Objects.equals(saved.get(EDITED_TAG), tag.get(EDITED_TAG))) {
			read(tag);
			return;
		}
		// Invalidate bumps the stamp first; editableCache is not copied and stays null, to be
		// rebuilt when requested.
		invalidate();
		holes = source.holes;
		edited = source.edited;
		editedSurfaceContact = source.editedSurfaceContact;
		cachedBase = base;
		mesh = source.mesh;
		boxes = source.boxes;
		shape = source.shape;
		selectionShape = source.selectionShape;
	}

	private static Vec3 vec(ListTag row, int i) {
		// Reads three consecutive doubles starting at index i, so indices 0, 3 and 6 give center,
		// u and v.
		return new Vec3(row.getDouble(i), row.getDouble(i + 1), row.getDouble(i + 2));
	}
}
