/*
 * Renders polyhedron copycat blocks by re-baking the material's own block model. The material's
 * quads are clipped onto each patch of the shape's texture surface. getModelData bakes a Mesh for
 * the block's neighbourhood and stores it under MESH, which getQuads, getRenderTypes and
 * getParticleIcon then read. Projected quad lists are memoised per Key in a 512-entry LRU, and
 * neighbourhood-free meshes per RawKey in a 64-entry LRU. For items, getOverrides hands out one
 * child model per shape, and each child bakes lazily against the copycat base material.
 */
package com.ralnevan.stabilizedturret.copypoly.client;

import com.ralnevan.stabilizedturret.content.armor.ArmorMesh;
import com.ralnevan.stabilizedturret.content.armor.PolyArmorAccess;
import com.ralnevan.stabilizedturret.copypoly.PolyBlockEntity;
import com.ralnevan.stabilizedturret.copypoly.PolyItem;
import com.ralnevan.stabilizedturret.copypoly.TextureConnections;
import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron;
import com.ralnevan.stabilizedturret.copypoly.geometry.TextureSurface;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.decoration.copycat.CopycatModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;
import net.neoforged.neoforge.common.util.TriState;

/**
 * Polyhedron blocks bake their own faces: every source quad is clipped to the stored texture
 * surface of the shape.
 */
public class PolyModel extends BakedModelWrapper<BakedModel> {

	/**
	 * Baked quads per render type plus the particle sprite; this is the value carried in model
	 * data under MESH.
	 */
	private record Mesh(Map<RenderType, List<BakedQuad>> layers, TextureAtlasSprite particle) {}
	/**
	 * One patch restricted to the u and v range of one connection region; bake groups these by
	 * context and face direction.
	 */
	private record Piece(TextureSurface.Patch patch, TextureSurface.Range u, TextureSurface.Range v) {}
	/**
	 * Cache key for project. Record equality compares the lists by content, so bakes with equal
	 * pieces, source quads and sidedness share one projected list.
	 */
	private record Key(List<Piece> pieces, List<BakedQuad> source, boolean twoSided) {}
	private record RawKey(TextureSurface surface, BlockState material, boolean twoSided) {}

	private static final ModelProperty<Mesh> MESH = new ModelProperty<>();
	/**
	 * Access order (the true flag) makes this an LRU: get moves an entry to the end, and
	 * removeEldestEntry drops the least recently used entry once the map exceeds 512. Each single
	 * get or put is synchronized, but bake's get-then-put is not, so two threads may both project
	 * the same key.
	 */
	private final Map<Key, List<BakedQuad>> cache = Collections.synchronizedMap(new LinkedHashMap<>(512, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Key, List<BakedQuad>> e) {
			return size() > 512;
		}
	});

	/**
	 * Per-shape child item models for getOverrides, as a 64-entry access-order LRU.
	 */
	private final Map<Polyhedron, PolyModel> itemCache = new LinkedHashMap<>(64, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Polyhedron, PolyModel> e) {
			return size() > 64;
		}
	};
	/**
	 * Shape this instance renders as an item; it is CUBE for models built through the public and
	 * protected constructors.
	 */
	private final Polyhedron itemShape;
	private final ArmorMesh itemDamage;
	private final Map<RawKey, Mesh> rawMeshes = Collections.synchronizedMap(
		new LinkedHashMap<>(64, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<RawKey, Mesh> entry) {
				return size() > 64;
			}
		});
	/**
	 * Built on first use by itemMesh() and then reused.
	 */
	private Mesh itemMesh;

	public PolyModel(BakedModel base) {
		this(base, Polyhedron.CUBE, null);
	}

	protected PolyModel(BakedModel base, ArmorMesh damage) {
		this(base, Polyhedron.CUBE, damage);
	}

	/**
	 * The override resolver also calls this to build per-shape item children, always with null
	 * damage.
	 */
	private PolyModel(BakedModel base, Polyhedron shape, ArmorMesh damage) {
		super(base);
		itemShape = shape;
		itemDamage = damage;
	}

	public static Direction direction(Polyhedron.Plane plane) {
		return TextureConnections.direction(plane);
	}

	@Override
	public ModelData getModelData(BlockAndTintGetter world, BlockPos pos, BlockState state, ModelData data) {
		BlockState material = CopycatModel.getMaterial(data);
		Polyhedron poly = data.get(PolyBlockEntity.GEOMETRY);
		ArmorMesh damage = data.get(PolyArmorAccess.MESH);
		var settings = data.get(PolyBlockEntity.TEXTURE_SETTINGS);
		TextureSurface surface = TextureConnections.surface(poly == null ? Polyhedron.CUBE : poly, damage);
		TextureConnections.Cell cell = new TextureConnections.Cell(
			surface, material, settings != null && settings.enabled());
		BakedModel source = Minecraft.getInstance().getBlockRenderer().getBlockModel(material);
		var neighborhood = new TextureConnections.Neighborhood(world, pos, cell, Map.of());
		Mesh snapshot = bake(surface, material, source, material.getSeed(pos), twoSided(poly, damage), pos, neighborhood, cache);
		return data.derive().with(MESH, snapshot).build();
	}

	/** Bakes preview layers through the same path as the world model, without the quad cache. */
	public static Map<RenderType, List<BakedQuad>> previewLayers(TextureConnections.Cell cell,
		BakedModel source, BlockPos pos, TextureConnections.Neighborhood neighborhood, boolean twoSided) {
		// Passes a null cache, so previews neither read nor fill the shared quad LRU.
		BlockState material = cell.material();
		return bake(cell.surface(), material, source, material.getSeed(pos), twoSided,
			pos, neighborhood, null).layers;
	}

	/** Projects the source model's quads onto every patch of the surface, per connection context. */
	private static Mesh bake(TextureSurface surface, BlockState material, BakedModel source, long seed,
		boolean twoSided, BlockPos pos, TextureConnections.Neighborhood neighborhood, Map<Key, List<BakedQuad>> cache) {

		// Group the patch pieces by connection context, then by face direction.
		LinkedHashMap<TextureConnections.Context, Map<Direction, List<Piece>>> groups = new LinkedHashMap<>();
		// Each patch yields one Piece per region. Without a neighbourhood (standalone bakes), a
		// patch has the single ISOLATED region. The LinkedHashMap keeps first-seen context order,
		// so quad order is repeatable.
		for (TextureSurface.Patch patch : surface.patches()) {
			List<TextureConnections.Region> regions = neighborhood == null
				? List.of(TextureConnections.Region.ISOLATED)
				: neighborhood.regions(patch);
			for (TextureConnections.Region region : regions)
				groups.computeIfAbsent(region.context(), ignored -> new EnumMap<>(Direction.class))
					.computeIfAbsent(patch.direction(), ignored -> new ArrayList<>())
					.add(new Piece(patch, region.u(), region.v()));
		}
		LinkedHashMap<RenderType, List<BakedQuad>> layers = new LinkedHashMap<>();
		RandomSource random = RandomSource.create(seed);
		TextureAtlasSprite particle = null;
		for (var group : groups.entrySet()) {
			// For each context, the source's model data is computed against the neighbourhood's
			// view for that context, so connection-aware source models see those neighbours.
			ModelData data = neighborhood == null ? ModelData.EMPTY
				: source.getModelData(neighborhood.view(group.getKey(), material), pos, material, ModelData.EMPTY);
			// The particle is taken from the first group that is processed.
			if (particle == null)
				particle = source.getParticleIcon(data);
			// Reseeding before every getRenderTypes and getQuads call gives each query the same
			// random sequence, so weighted variants agree across layers and sides.
			random.setSeed(seed);
			for (RenderType type : source.getRenderTypes(material, random, data)) {
				List<BakedQuad> result = layers.computeIfAbsent(type, ignored -> new ArrayList<>());
				random.setSeed(seed);
				// Unculled quads (null side) are merged into each side's list by their own
				// direction, so they are projected together with the culled quads of that side.
				List<BakedQuad> unculled = source.getQuads(material, null, random, data, type);
				for (var direction : group.getValue().entrySet()) {
					Direction side = direction.getKey();
					random.setSeed(seed);
					List<BakedQuad> source0 = source.getQuads(material, side, random, data, type);
					ArrayList<BakedQuad> quads = new ArrayList<>(source0);
					for (BakedQuad q : unculled)
						if (q.getDirection() == side)
							quads.add(q);
					// If the source has no quads for this side, no key is built and nothing is
					// cached.
					if (quads.isEmpty())
						continue;
					// The immutable copies keep the key's hash stable after the working lists
					// change.
					var key = new Key(List.copyOf(direction.getValue()), List.copyOf(quads), twoSided);
					List<BakedQuad> projected = cache == null ? null : cache.get(key);
					if (projected == null) {
						projected = project(key, side);
						if (cache != null)
							cache.put(key, projected);
					}
					result.addAll(projected);
				}
			}
		}
		// Freezes every layer list before the Mesh is exposed to renderers.
		layers.replaceAll((type, quads) -> List.copyOf(quads));
		// Falls back to the source's empty-data particle when there were no groups, for example on
		// a surface with no patches.
		return new Mesh(Collections.unmodifiableMap(layers),
			particle == null ? source.getParticleIcon(ModelData.EMPTY) : particle);
	}

	/** Clips every source quad to each face of each piece; two-sided keys also get reversed copies. */
	private static List<BakedQuad> project(Key key, Direction side) {
		// The loops nest pieces, then faces, then source quads. Reversed copies are appended after
		// all front quads, and the loop reads a snapshot because quads grows while the copies are
		// added.
		var quads = new ArrayList<BakedQuad>();
		for (Piece piece : key.pieces)
			for (TextureSurface.Face face : piece.patch.faces())
				for (BakedQuad src : key.source)
					projectFace(quads, face, src, side, piece.u, piece.v);
		if (key.twoSided)
			for (BakedQuad quad : List.copyOf(quads))
				quads.add(reverseQuad(quad));
		return List.copyOf(quads);
	}

	private static boolean twoSided(Polyhedron poly, ArmorMesh damage) {
		// && binds tighter than ||, so any damage forces two-sided rendering; otherwise the shape
		// decides, and a null shape is one-sided.
		return damage != null || poly != null && poly.renderBothSides();
	}

	/** Returns the quad with reversed winding, negated normals and the opposite direction. */
	public static BakedQuad reverseQuad(BakedQuad quad) {
		// Output vertex i takes input vertex 3-i, so the order 0,1,2,3 becomes 3,2,1,0 and the
		// facing flips.
		int[] source = quad.getVertices();
		int[] reversed = source.clone();
		int stride = source.length / 4;
		for (int i = 0; i < 4; i++) {
			System.arraycopy(source, (3 - i) * stride, reversed, i * stride, stride);
			// When vertices are wider than 7 ints, int 7 holds the normal as three signed bytes.
			// Each byte is negated and repacked with the top byte kept; for example, an x byte of
			// 0x7F (127) becomes 0x81 (-127).
			if (stride > 7) {
				int normal = source[(3 - i) * stride + 7];
				int x = -(byte) normal;
				int y = -(byte) (normal >> 8);
				int z = -(byte) (normal >> 16);
				reversed[i * stride + 7] = (normal & 0xff000000)
					| (x & 0xff) | ((y & 0xff) << 8) | ((z & 0xff) << 16);
			}
		}
		return new BakedQuad(reversed, quad.getTintIndex(), quad.getDirection().getOpposite(),
			quad.getSprite(), quad.isShade(), quad.hasAmbientOcclusion());
	}

	private Mesh itemMesh() {
		if (itemMesh == null) {
			// Items render with the copycat base block's default state as the material.
			var mat = AllBlocks.COPYCAT_BASE.getDefaultState();
			itemMesh = standalone(itemShape, itemDamage, mat);
		}
		return itemMesh;
	}

	/**
	 * Lookup order: the Mesh baked in getModelData, then a standalone bake if geometry is present,
	 * then the item mesh.
	 */
	private Mesh meshData(ModelData data) {
		Mesh baked = data.get(MESH);
		if (baked != null) return baked;
		Polyhedron poly = data.get(PolyBlockEntity.GEOMETRY);
		if (poly == null) return itemMesh();
		return standalone(poly, data.get(PolyArmorAccess.MESH), CopycatModel.getMaterial(data));
	}

	/** Bakes without a neighbourhood, cached per surface, material and sidedness. */
	private Mesh standalone(Polyhedron poly, ArmorMesh damage, BlockState material) {
		TextureSurface surface = TextureConnections.surface(poly, damage);
		var key = new RawKey(surface, material, twoSided(poly, damage));
		Mesh known = rawMeshes.get(key);
		if (known != null)
			return known;
		BakedModel source = Minecraft.getInstance().getBlockRenderer().getBlockModel(material);
		Mesh built = bake(surface, material, source, 42L, key.twoSided, BlockPos.ZERO, null, cache);
		rawMeshes.put(key, built);
		return built;
	}

	public List<BakedQuad> preview(Polyhedron poly, BlockState material) {
		Mesh m = standalone(poly, null, material);
		// Concatenates all layers in layer order.
		return m.layers.values().stream().flatMap(Collection::stream).toList();
	}

	/** Previews the connected result at the given position. */
	public List<BakedQuad> preview(Polyhedron poly, BlockState material,
		BlockAndTintGetter world, BlockPos pos, boolean connected) {
		// Without a world there is no neighbourhood, so this falls back to the standalone preview.
		// Sidedness here follows the shape only, because damage is not considered.
		if (world == null)
			return preview(poly, material);
		TextureSurface surface = TextureConnections.surface(poly, null);
		var cell = new TextureConnections.Cell(surface, material, connected);
		var vicinity = new TextureConnections.Neighborhood(world, pos, cell, Map.of());
		BakedModel source = Minecraft.getInstance().getBlockRenderer().getBlockModel(material);
		Mesh mesh = bake(surface, material, source, material.getSeed(pos),
			poly.renderBothSides(), pos, vicinity, cache);
		return mesh.layers.values().stream().flatMap(Collection::stream).toList();
	}

	@Override
	public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand) {
		return getQuads(state, side, rand, ModelData.EMPTY, null);
	}

	@Override
	public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand,
		ModelData data, RenderType type) {
		// Projected quads are never culled per face, so every quad is served on the null-side
		// query, and directional queries return nothing to avoid drawing quads twice.
		if (side != null)
			return List.of();
		Mesh m = meshData(data);
		// A null type, as passed by the three-argument overload, returns every layer concatenated.
		if (type != null)
			return m.layers.getOrDefault(type, List.of());
		return m.layers.values().stream().flatMap(Collection::stream).toList();
	}

	@Override
	public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
		// Layers are the render types the source model reported, including types that ended up
		// with no quads.
		return ChunkRenderTypeSet.of(meshData(data).layers.keySet());
	}

	@Override
	public TextureAtlasSprite getParticleIcon(ModelData data) {
		// Only a Mesh baked in getModelData supplies a particle; otherwise the wrapped model's
		// particle is used.
		Mesh m = data.get(MESH);
		return m == null ? super.getParticleIcon(data) : m.particle;
	}

	// The projected quads are rendered without ambient occlusion.
	@Override
	public boolean useAmbientOcclusion() {
		return false;
	}

	@Override
	public TriState useAmbientOcclusion(BlockState state, ModelData data, RenderType type) {
		return TriState.FALSE;
	}

	@Override
	public List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
		return List.of(this);
	}

	@Override
	public List<RenderType> getRenderTypes(ItemStack stack, boolean fabulous) {
		// The no-cull type draws item faces from both sides whatever their winding.
		return List.of(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
	}

	@Override
	public BakedModel applyTransform(ItemDisplayContext type, PoseStack poses, boolean left) {
		// Display transforms come from the wrapped model, but this model is returned so the
		// projected quads are the ones drawn.
		originalModel.applyTransform(type, poses, left);
		return this;
	}

	public ItemOverrides getOverrides() {
		return new ItemOverrides() {
			@Override
			public BakedModel resolve(BakedModel originalModel, ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
				// The item's own shape returns this model; any other shape gets a cached child
				// built on the same wrapped model.
				Polyhedron shape = PolyItem.readShape(stack);
				if (shape == itemShape) return PolyModel.this;
				return itemCache.computeIfAbsent(shape, s -> new PolyModel(PolyModel.this.originalModel, s, null));
			}
		};
	}

	private static double uOf(Vec3 point, Direction dir) {
		return point.get(TextureSurface.uAxis(dir));
	}

	private static double vOf(Vec3 point, Direction dir) {
		return point.get(TextureSurface.vAxis(dir));
	}

	/** Reads the position of vertex i from packed vertex data. */
	private static Vec3 vertex(int[] data, int stride, int i) {
		return new Vec3(
			Float.intBitsToFloat(data[i * stride]),
			Float.intBitsToFloat(data[i * stride + 1]),
			Float.intBitsToFloat(data[i * stride + 2]));
	}

	/** Sutherland-Hodgman clip against one boundary on the face's u or v axis. */
	private static List<Vec3> clip(List<Vec3> poly, Direction dir, boolean axis,
		double boundary, boolean greater) {
		var out = new ArrayList<Vec3>();
		if (poly.isEmpty())
			return out;
		// Starting from the last vertex also handles the closing edge from last to first.
		Vec3 prev = poly.getLast();
		double pd = (axis ? uOf(prev, dir) : vOf(prev, dir)) - boundary;
		for (Vec3 next : poly) {
			double nd = (axis ? uOf(next, dir) : vOf(next, dir)) - boundary;
			boolean pin = greater ? pd >= -1e-7 : pd <= 1e-7;
			boolean nin = greater ? nd >= -1e-7 : nd <= 1e-7;
			// When the edge crosses the boundary, it is cut at t = pd/(pd-nd); for example, pd =
			// -0.25 and nd = 0.75 give t = 0.25, a quarter of the way from prev.
			if (pin != nin)
				out.add(prev.lerp(next, pd / (pd - nd)));
			if (nin)
				out.add(next);
			prev = next;
			pd = nd;
		}
		return out;
	}

	/** Clips a face to the source quad's bounds, maps its UVs affinely from the source quad, then emits triangles. */
	private static void projectFace(List<BakedQuad> output, TextureSurface.Face face, BakedQuad source,
		Direction dir, TextureSurface.Range uRange, TextureSurface.Range vRange) {
		int[] src = source.getVertices();
		int stride = src.length / 4;
		Vec3 corner0 = vertex(src, stride, 0);
		Vec3 corner1 = vertex(src, stride, 1);
		Vec3 corner3 = vertex(src, stride, 3);
		// Corner 0 is the origin, and the edges to corners 1 and 3 span the quad in the face
		// plane. det is their 2D cross product, and a near-zero det means the quad is edge-on to
		// this direction.
		double uOrigin = uOf(corner0, dir), vOrigin = vOf(corner0, dir);
		double du1 = uOf(corner1, dir) - uOrigin, dv1 = vOf(corner1, dir) - vOrigin;
		double du3 = uOf(corner3, dir) - uOrigin, dv3 = vOf(corner3, dir) - vOrigin;
		double det = du1 * dv3 - du3 * dv1;
		if (Math.abs(det) < 1e-9)
			return;

		// The sentinels start outside the 0..1 block range, so the first vertex sets each bound.
		double amin = 2, amax = -1, bmin = 2, bmax = -1;
		for (int i = 0; i < 4; i++) {
			Vec3 p = vertex(src, stride, i);
			amin = Math.min(amin, uOf(p, dir));
			amax = Math.max(amax, uOf(p, dir));
			bmin = Math.min(bmin, vOf(p, dir));
			bmax = Math.max(bmax, vOf(p, dir));
		}
		// Intersects the quad's bounds with the region's ranges; for example, a quad spanning u
		// 0..1 in a region of u 0.5..1 gives amin 0.5 and amax 1.
		amin = Math.max(amin, uRange.start());
		amax = Math.min(amax, uRange.end());
		bmin = Math.max(bmin, vRange.start());
		bmax = Math.min(bmax, vRange.end());
		if (amin >= amax || bmin >= bmax)
			return;

		List<Vec3> polygon = face.vertices();
		polygon = clip(polygon, dir, true, amin, true);
		polygon = clip(polygon, dir, true, amax, false);
		polygon = clip(polygon, dir, false, bmin, true);
		polygon = clip(polygon, dir, false, bmax, false);
		// Texture coordinates sit at ints 4 and 5 of each vertex; those of corners 1 and 3 are
		// taken relative to corner 0.
		double u0 = Float.intBitsToFloat(src[4]), v0 = Float.intBitsToFloat(src[5]);
		double u1 = Float.intBitsToFloat(src[stride + 4]) - u0;
		double v1 = Float.intBitsToFloat(src[stride + 5]) - v0;
		double u3 = Float.intBitsToFloat(src[3 * stride + 4]) - u0;
		double v3 = Float.intBitsToFloat(src[3 * stride + 5]) - v0;
		Vec3 n = face.normal();
		// The face normal is packed as three signed bytes; for example, (0,1,0) gives a y byte of
		// 127, so the packed value is 0x7F00.
		int normal = (byte) Math.round(n.x * 127.0) & 255
			| ((byte) Math.round(n.y * 127.0) & 255) << 8
			| ((byte) Math.round(n.z * 127.0) & 255) << 16;

		// Fan triangulation from the first vertex; a polygon clipped down to fewer than three
		// points emits nothing.
		for (int t = 1; t < polygon.size() - 1; t++) {
			Vec3 first = polygon.getFirst();
			Vec3 second = polygon.get(t);
			Vec3 third = polygon.get(t + 1);
			Vec3 cross = second.subtract(first).cross(third.subtract(first));
			if (cross.lengthSqr() < 1e-16)
				continue;
			// Swaps two vertices so the winding agrees with the face normal.
			if (cross.dot(n) < 0) {
				Vec3 swap = second;
				second = third;
				third = swap;
			}
			// A degenerate fourth vertex emits a real triangle from the quad-only renderer.
			Vec3[] triangle = {first, second, third, third};
			// Every vertex starts as a copy of source vertex 0, keeping its colour and light;
			// position, UV and normal are then overwritten.
			int[] out = new int[src.length];
			for (int i = 0; i < 4; i++) {
				System.arraycopy(src, 0, out, i * stride, stride);
				Vec3 p = triangle[i];
				double du = uOf(p, dir) - uOrigin;
				double dv = vOf(p, dir) - vOrigin;
				// Cramer's rule solves p - origin = s*edge1 + tv*edge3, and the UV follows with
				// the same weights. For example, corner 1 gives s = 1 and tv = 0, which yields
				// corner 1's UV.
				double s = (du * dv3 - du3 * dv) / det;
				double tv = (du1 * dv - du * dv1) / det;
				out[i * stride] = Float.floatToRawIntBits((float) p.x);
				out[i * stride + 1] = Float.floatToRawIntBits((float) p.y);
				out[i * stride + 2] = Float.floatToRawIntBits((float) p.z);
				out[i * stride + 4] = Float.floatToRawIntBits((float) (u0 + s * u1 + tv * u3));
				out[i * stride + 5] = Float.floatToRawIntBits((float) (v0 + s * v1 + tv * v3));
				if (stride > 7)
					out[i * stride + 7] = normal;
			}
			output.add(new BakedQuad(out, source.getTintIndex(), dir,
				source.getSprite(), source.isShade(), source.hasAmbientOcclusion()));
		}
	}
}
