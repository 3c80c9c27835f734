/*
 * Finds, on the server only, a medium cannon mount and a depot holding matching ammunition within
 * five blocks of a maid. The search covers the root level and every Sable sub-level whose bounds
 * come within that range, and the result is returned as a Target that drives the loading steps:
 * claim the cannon, open the breech, take one round from the depot, insert it, close the breech,
 * release the claim. A second search picks a free Create seat near the nearest ammunition depot,
 * and a chosen seat can be stored in and restored from the rider's persistent data. Cannon mod
 * types are reached only by class name and reflective method calls, so each reflective step yields
 * null or false on failure instead of throwing. Claims sit in one static map shared by every
 * Target, keyed by contraption entity UUID and guarded by synchronizing on that map.
 */
package com.ralnevan.stabilizedturret.content.loader;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.simibubi.create.content.logistics.depot.DepotBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/** Loading search and sequence for medium cannons near depots and seats. */
public final class MaidCannonLoading {
	/**
	 * Used both as the half-width of each block scan box and, squared, as a spherical distance cut
	 * in world space, so a candidate must fall inside the box and within 5 blocks of the center.
	 */
	public static final int SEARCH_RADIUS = 5;
	private static final double SEARCH_RADIUS_SQR = (double) SEARCH_RADIUS * SEARCH_RADIUS;
	/**
	 * Upper bound on a scan box's volume; a box larger than this is skipped whole rather than
	 * trimmed. The root box is 11 × 11 × 11 = 1331 blocks, well under it.
	 */
	private static final int MAX_BLOCK_CHECKS_PER_LEVEL = 40_000;
	/**
	 * Applies per list across all levels scanned in one search, since one ScanResults is shared by
	 * the root scan and every sub-level scan.
	 */
	private static final int MAX_CANDIDATES_PER_KIND = 32;
	/**
	 * A claim expires this many game ticks after the latest successful tryClaim by its owner, so
	 * each renewal pushes the expiry forward.
	 */
	private static final long CLAIM_TICKS = 100L;
	/**
	 * Compound key in the rider's persistent data written by SeatTarget.remember and read by
	 * rememberedSeat.
	 */
	private static final String LOADING_SEAT_MEMORY = "CreateFireControlLoadingSeat";
	/**
	 * Matched against the contraption's class and its superclasses by name, so this code never
	 * links against the cannon mod directly.
	 */
	private static final String MEDIUM_CONTRAPTION =
		"riftyboi.cbcmodernwarfare.cannon_control.contraption.MountedMediumcannonContraption";
	private static final String MEDIUM_AMMO_ITEM =
		"riftyboi.cbcmodernwarfare.munitions.medium_cannon.MediumcannonAmmoItem";
	private static final String CBC_SYNC_COMPAT =
		"com.ralnevan.stabilizedturret.content.loader.MzLoaderCbcSyncCompat";
	/**
	 * Shared by every Target and every level; an entry maps a contraption entity UUID to the maid
	 * holding it and the tick after which the hold lapses.
	 */
	private static final Map<UUID, Claim> CLAIMS = new HashMap<>();

	public static Optional<Target> find(Level maidLevel, Vec3 maidPosition) {
		// Gives up on the client or when the cannon mod is absent, since contraption and
		// ammunition checks depend on its classes.
		if (maidLevel == null || maidLevel.isClientSide || !ModList.get().isLoaded("cbcmodernwarfare"))
			return Optional.empty();
		// Maid coordinates may be local to a sub-level; distances are compared in world space, so
		// the position is projected out first and rejected if the projection is not finite.
		Vec3 worldCenter = Sable.HELPER.projectOutOfSubLevel(maidLevel, maidPosition);
		if (!finite(worldCenter)) return Optional.empty();
		SubLevelContainer container = SubLevelContainer.getContainer(maidLevel);
		Level root = container.getLevel();
		ScanResults results = new ScanResults();
		BlockPos rootCenter = BlockPos.containing(worldCenter);
		// The root box spans the block containing the center plus 5 on each side, 11 blocks per
		// axis.
		scan(root, rootCenter.offset(-SEARCH_RADIUS, -SEARCH_RADIUS, -SEARCH_RADIUS),
			rootCenter.offset(SEARCH_RADIUS, SEARCH_RADIUS, SEARCH_RADIUS), null, worldCenter, results);
		for (SubLevel subLevel : container.getAllSubLevels()) {
			if (subLevel == null || subLevel.isRemoved()) continue;
			// Stops visiting sub-levels only once both lists are full; with only one full,
			// scanning continues to fill the other.
			if (results.depots.size() >= MAX_CANDIDATES_PER_KIND
				&& results.cannons.size() >= MAX_CANDIDATES_PER_KIND) break;
			// Cheap rejection before the per-block scan, using the sub-level's world bounding box.
			if (!intersectsSearchRadius(subLevel, worldCenter)) continue;
			// The world cube is converted into the sub-level's local block coordinates, since its
			// blocks are stored there.
			LocalBounds bounds = localSearchBounds(subLevel, worldCenter);
			scan(subLevel.getLevel(), bounds.min, bounds.max, subLevel.getUniqueId(), worldCenter, results);
		}
		if (results.depots.isEmpty() || results.cannons.isEmpty()) return Optional.empty();
		// Sorting by distance makes the strict less-than below keep the first of several
		// equal-score pairs, so ties go to the nearer cannon and then the nearer depot.
		results.depots.sort(Comparator.comparingDouble(DepotRef::distanceSqr));
		results.cannons.sort(Comparator.comparingDouble(CannonRef::distanceSqr));
		Target best = null;
		double bestScore = Double.POSITIVE_INFINITY;
		for (CannonRef cannon : results.cannons) {
			for (DepotRef depot : results.depots) {
				if (!isCompatibleAmmunition(depot.depot.getHeldItem(), cannon)) continue;
				// The score adds two squared distances; a cannon at squared 16 with a depot at
				// squared 1 (17) beats both at squared 9 (18).
				double score = cannon.distanceSqr + depot.distanceSqr;
				if (score < bestScore) {
					bestScore = score;
					best = new Target(depot, cannon);
				}
			}
		}
		return Optional.ofNullable(best);
	}

	/**
	 * Seats are searched around the nearest ammunition depot, not around the maid; the maid's
	 * distance only breaks ties between seats equally far from that depot.
	 */
	public static Optional<SeatTarget> findSeat(Level maidLevel, Vec3 maidPosition, Entity rider) {
		if (maidLevel == null || maidLevel.isClientSide || rider == null
			|| !ModList.get().isLoaded("cbcmodernwarfare"))
			return Optional.empty();
		Vec3 maidWorld = Sable.HELPER.projectOutOfSubLevel(maidLevel, maidPosition);
		if (!finite(maidWorld)) return Optional.empty();
		SubLevelContainer container = SubLevelContainer.getContainer(maidLevel);
		ScanResults results = new ScanResults();
		Level root = container.getLevel();
		BlockPos rootCenter = BlockPos.containing(maidWorld);
		scan(root, rootCenter.offset(-SEARCH_RADIUS, -SEARCH_RADIUS, -SEARCH_RADIUS),
			rootCenter.offset(SEARCH_RADIUS, SEARCH_RADIUS, SEARCH_RADIUS), null, maidWorld, results);
		for (SubLevel subLevel : container.getAllSubLevels()) {
			// Only the depot list matters here, so sub-levels are skipped once 32 depots are
			// found, regardless of how many cannons were collected.
			if (subLevel == null || subLevel.isRemoved()
				|| results.depots.size() >= MAX_CANDIDATES_PER_KIND) continue;
			if (!intersectsSearchRadius(subLevel, maidWorld)) continue;
			LocalBounds bounds = localSearchBounds(subLevel, maidWorld);
			scan(subLevel.getLevel(), bounds.min, bounds.max, subLevel.getUniqueId(), maidWorld, results);
		}
		// Equal distances fall back to the smaller packed block position so the chosen depot does
		// not depend on scan order.
		DepotRef nearestDepot = results.depots.stream()
			.min(Comparator.comparingDouble(DepotRef::distanceSqr)
				.thenComparingLong(depot -> depot.pos.asLong()))
			.orElse(null);
		if (nearestDepot == null) return Optional.empty();
		Vec3 depotWorld = nearestDepot.worldCenter();
		SeatSearch search = new SeatSearch(maidWorld, rider);
		scanSeats(root, null, depotWorld, search);
		for (SubLevel subLevel : container.getAllSubLevels()) {
			if (subLevel == null || subLevel.isRemoved()) continue;
			if (!intersectsSearchRadius(subLevel, depotWorld)) continue;
			scanSeats(subLevel.getLevel(), subLevel.getUniqueId(), depotWorld, search);
		}
		return Optional.ofNullable(search.best);
	}

	/** Restores the seat stored by {@link SeatTarget#remember}, if it belongs to this dimension. */
	public static Optional<SeatTarget> rememberedSeat(Entity rider) {
		if (rider == null) return Optional.empty();
		CompoundTag root = rider.getPersistentData();
		if (!root.contains(LOADING_SEAT_MEMORY, Tag.TAG_COMPOUND)) return Optional.empty();
		CompoundTag memory = root.getCompound(LOADING_SEAT_MEMORY);
		if (!memory.contains("Pos", Tag.TAG_LONG)) return Optional.empty();
		// A memory written without a dimension is accepted in any dimension; with one, it must
		// match the rider's current dimension.
		if (memory.contains("Dimension", Tag.TAG_STRING)
			&& !rider.level().dimension().location().toString().equals(memory.getString("Dimension")))
			return Optional.empty();
		UUID subLevelId = memory.hasUUID("SubLevel") ? memory.getUUID("SubLevel") : null;
		BlockPos pos = BlockPos.of(memory.getLong("Pos"));
		// The seat level is the root level of the rider's container; for a sub-level seat,
		// worldCenter later resolves the position through the stored sub-level id.
		Level level = SubLevelContainer.getContainer(rider.level()).getLevel();
		// Stands in as the seat's world center when the sub-level cannot be resolved, so it is the
		// rider's position, not the seat's.
		Vec3 fallback = Sable.HELPER.projectOutOfSubLevel(rider.level(), rider.position());
		return Optional.of(new SeatTarget(level, pos, subLevelId, fallback));
	}

	/** Returns the seat the rider currently occupies, if its block is still a seat. */
	public static Optional<SeatTarget> currentSeat(Entity rider) {
		// The rider must be on a Create seat entity and listed as its passenger.
		if (rider == null || !(rider.getVehicle() instanceof SeatEntity seat)
			|| !seat.hasPassenger(rider)) return Optional.empty();
		Level level = seat.level();
		BlockPos pos = seat.blockPosition();
		if (!(level.getBlockState(pos).getBlock() instanceof SeatBlock)) return Optional.empty();
		// A seat inside a live sub-level keeps that sub-level's id so later world positions follow
		// its movement; otherwise the id is null and the seat is treated as a root-level seat.
		SubLevel subLevel = Sable.HELPER.getContaining(level, pos);
		UUID subLevelId = subLevel == null || subLevel.isRemoved() ? null : subLevel.getUniqueId();
		Vec3 world = Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(pos));
		return Optional.of(new SeatTarget(level, pos, subLevelId, world));
	}

	public static void forgetRememberedSeat(Entity rider) {
		if (rider != null) rider.getPersistentData().remove(LOADING_SEAT_MEMORY);
	}

	/**
	 * Seats are plain blocks without block entities, so unlike scan this walks every block in the
	 * box inside each loaded chunk.
	 */
	private static void scanSeats(Level level, @Nullable UUID subLevelId, Vec3 depotWorld,
		SeatSearch search) {
		BlockPos min;
		BlockPos max;
		// A null id means the root level, where world and block coordinates coincide; a sub-level
		// needs its local box computed from its current pose.
		if (subLevelId == null) {
			BlockPos center = BlockPos.containing(depotWorld);
			min = center.offset(-SEARCH_RADIUS, -SEARCH_RADIUS, -SEARCH_RADIUS);
			max = center.offset(SEARCH_RADIUS, SEARCH_RADIUS, SEARCH_RADIUS);
		} else {
			SubLevel subLevel = SubLevelContainer.getContainer(level).getSubLevel(subLevelId);
			if (subLevel == null || subLevel.isRemoved()) return;
			LocalBounds bounds = localSearchBounds(subLevel, depotWorld);
			min = bounds.min;
			max = bounds.max;
		}
		long sx = (long) max.getX() - min.getX() + 1L;
		long sy = (long) max.getY() - min.getY() + 1L;
		long sz = (long) max.getZ() - min.getZ() + 1L;
		// The lengths are widened to long before multiplying so a large transformed box cannot
		// overflow before the volume check.
		if (sx <= 0L || sy <= 0L || sz <= 0L || sx * sy * sz > MAX_BLOCK_CHECKS_PER_LEVEL) return;
		// floorDiv rounds toward negative infinity, so block x = -1 lands in chunk -1 rather than
		// chunk 0.
		int minChunkX = Math.floorDiv(min.getX(), 16);
		int maxChunkX = Math.floorDiv(max.getX(), 16);
		int minChunkZ = Math.floorDiv(min.getZ(), 16);
		int maxChunkZ = Math.floorDiv(max.getZ(), 16);
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++)
			for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
				// Passing false never loads or generates chunks; chunks not already fully loaded
				// are skipped.
				if (!(level.getChunk(chunkX, chunkZ, ChunkStatus.FULL, false)
					instanceof LevelChunk chunk)) continue;
				// The chunk's 16-block span is clipped to the search box so only blocks inside
				// both are read.
				int fromX = Math.max(min.getX(), chunkX << 4);
				int toX = Math.min(max.getX(), (chunkX << 4) + 15);
				int fromZ = Math.max(min.getZ(), chunkZ << 4);
				int toZ = Math.min(max.getZ(), (chunkZ << 4) + 15);
				for (int y = min.getY(); y <= max.getY(); y++)
					for (int z = fromZ; z <= toZ; z++)
						for (int x = fromX; x <= toX; x++) {
							cursor.set(x, y, z);
							if (!(chunk.getBlockState(cursor).getBlock() instanceof SeatBlock)) continue;
							BlockPos pos = cursor.immutable();
							Vec3 seatWorld = Sable.HELPER.projectOutOfSubLevel(level,
								Vec3.atCenterOf(pos));
							// A seat is kept only if its world center is within 5 blocks of the
							// depot and it is free for this rider or already holds them.
							double depotDistance = seatWorld.distanceToSqr(depotWorld);
							if (depotDistance > SEARCH_RADIUS_SQR
								|| !SeatTarget.available(level, pos, search.rider)) continue;
							search.consider(new SeatTarget(level, pos, subLevelId, seatWorld),
								depotDistance, seatWorld.distanceToSqr(search.maidWorld));
						}
			}
	}

	/**
	 * Walks the block entities of each loaded chunk rather than every block, since depots and
	 * cannon mounts both have block entities.
	 */
	private static void scan(Level level, BlockPos min, BlockPos max, @Nullable UUID subLevelId,
		Vec3 worldCenter, ScanResults results) {
		long sx = (long) max.getX() - min.getX() + 1L;
		long sy = (long) max.getY() - min.getY() + 1L;
		long sz = (long) max.getZ() - min.getZ() + 1L;
		if (sx <= 0L || sy <= 0L || sz <= 0L || sx * sy * sz > MAX_BLOCK_CHECKS_PER_LEVEL) return;
		int minChunkX = Math.floorDiv(min.getX(), 16);
		int maxChunkX = Math.floorDiv(max.getX(), 16);
		int minChunkZ = Math.floorDiv(min.getZ(), 16);
		int maxChunkZ = Math.floorDiv(max.getZ(), 16);
		for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++)
			for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
				if (!(level.getChunk(chunkX, chunkZ, ChunkStatus.FULL, false)
					instanceof LevelChunk chunk)) continue;
				for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
					// Returns from the whole scan of this level once both lists hold 32 entries.
					if (results.depots.size() >= MAX_CANDIDATES_PER_KIND
						&& results.cannons.size() >= MAX_CANDIDATES_PER_KIND) return;
					BlockPos pos = blockEntity.getBlockPos();
					// A chunk's block entity map covers the full chunk column, so entries outside
					// the box are filtered here.
					if (pos.getX() < min.getX() || pos.getX() > max.getX()
						|| pos.getY() < min.getY() || pos.getY() > max.getY()
						|| pos.getZ() < min.getZ() || pos.getZ() > max.getZ()
						|| blockEntity.isRemoved()) continue;
					Vec3 world = Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(pos));
					double distanceSqr = world.distanceToSqr(worldCenter);
					if (distanceSqr > SEARCH_RADIUS_SQR) continue;
					// Depots are only recorded when already holding medium cannon ammunition; an
					// empty depot is never a candidate.
					if (blockEntity instanceof DepotBlockEntity depot
						&& results.depots.size() < MAX_CANDIDATES_PER_KIND
						&& isSupportedAmmunition(depot.getHeldItem()))
						results.depots.add(new DepotRef(level, pos.immutable(), subLevelId, depot,
							distanceSqr));
					// A depot also falls through to this check;
					// MzLoaderAutomation.isSupportedMount decides whether the block is a cannon
					// mount.
					if (results.cannons.size() >= MAX_CANDIDATES_PER_KIND
						|| !MzLoaderAutomation.isSupportedMount(level, pos)) continue;
					CannonRef cannon = resolveCannon(level, pos.immutable(), subLevelId,
						blockEntity, distanceSqr);
					if (cannon != null) results.cannons.add(cannon);
				}
			}
	}

	@Nullable
	private static CannonRef resolveCannon(Level level, BlockPos pos, @Nullable UUID subLevelId,
		BlockEntity mount, double distanceSqr) {
		// The mount's getContraption result must be a live entity, and that entity's own
		// getContraption must return an instance of the medium cannon contraption class or a
		// subclass of it.
		Object mounted = invokeNoArg(mount, "getContraption");
		if (!(mounted instanceof Entity entity) || entity.isRemoved()) return null;
		Object contraption = invokeNoArg(entity, "getContraption");
		if (contraption == null || !hasClassName(contraption.getClass(), MEDIUM_CONTRAPTION)) return null;
		AmmunitionKind ammunitionKind = AmmunitionKind.MEDIUM_CANNON;
		BlockEntity breech = getBreech(contraption);
		ItemStack chamber = itemStackResult(breech, "getInputBuffer");
		Number openDirection = numberResult(breech, "getOpenDirection");
		// The cannon is a candidate only when a breech is found, its chamber can be read,
		// getOpenDirection reports exactly 0 and the chamber holds no medium ammunition.
		if (breech == null || chamber == null || openDirection == null
			|| openDirection.intValue() != 0 || !isUnloaded(chamber, ammunitionKind)) return null;
		return new CannonRef(level, pos, subLevelId, mount, entity.getUUID(), breech,
			ammunitionKind, distanceSqr);
	}

	/**
	 * Clamping the center onto the box gives the box's nearest point; for a box spanning x 10 to
	 * 20 and a center at x 3, the nearest x is 10, already 7 blocks away, so the sub-level is
	 * skipped.
	 */
	private static boolean intersectsSearchRadius(SubLevel subLevel, Vec3 center) {
		BoundingBox3dc bounds = subLevel.boundingBox();
		double x = Math.max(bounds.minX(), Math.min(bounds.maxX(), center.x));
		double y = Math.max(bounds.minY(), Math.min(bounds.maxY(), center.y));
		double z = Math.max(bounds.minZ(), Math.min(bounds.maxZ(), center.z));
		return center.distanceToSqr(x, y, z) <= SEARCH_RADIUS_SQR;
	}

	/**
	 * All 8 corners of the world cube are taken into local space through the inverse pose and
	 * enclosed in an axis-aligned box, which over-covers a rotated sub-level.
	 */
	private static LocalBounds localSearchBounds(SubLevel subLevel, Vec3 center) {
		Vector3d min = new Vector3d(Double.POSITIVE_INFINITY);
		Vector3d max = new Vector3d(Double.NEGATIVE_INFINITY);
		for (int i = 0; i < 8; i++) {
			Vector3d point = new Vector3d(center.x + ((i & 1) == 0 ? -SEARCH_RADIUS : SEARCH_RADIUS),
				center.y + ((i & 2) == 0 ? -SEARCH_RADIUS : SEARCH_RADIUS),
				center.z + ((i & 4) == 0 ? -SEARCH_RADIUS : SEARCH_RADIUS));
			subLevel.logicalPose().transformPositionInverse(point);
			min.min(point);
			max.max(point);
		}
		// Rounds outward and pads one block per side; a local minimum of 2.3 becomes block 1 and a
		// maximum of 7.6 becomes block 9.
		return new LocalBounds(BlockPos.containing(Math.floor(min.x) - 1.0,
			Math.floor(min.y) - 1.0, Math.floor(min.z) - 1.0),
			BlockPos.containing(Math.ceil(max.x) + 1.0, Math.ceil(max.y) + 1.0,
				Math.ceil(max.z) + 1.0));
	}

	private static boolean isSupportedAmmunition(ItemStack stack) {
		return isAmmunitionKind(stack, AmmunitionKind.MEDIUM_CANNON);
	}

	private static boolean isCompatibleAmmunition(ItemStack stack, CannonRef cannon) {
		return cannon != null && isAmmunitionKind(stack, cannon.ammunitionKind());
	}

	/**
	 * Empty or null stacks never count; if the ammunition class could not be loaded, nothing
	 * counts as ammunition.
	 */
	private static boolean isAmmunitionKind(ItemStack stack, AmmunitionKind kind) {
		if (stack == null || stack.isEmpty() || kind == null) return false;
		return switch (kind) {
			case MEDIUM_CANNON -> OptionalClasses.MEDIUM_AMMO_ITEM != null
				&& OptionalClasses.MEDIUM_AMMO_ITEM.isInstance(stack.getItem());
		};
	}

	/**
	 * A chamber holding anything that is not this kind's ammunition still counts as unloaded;
	 * openBreech clears such contents.
	 */
	private static boolean isUnloaded(ItemStack stack, AmmunitionKind kind) {
		return stack.isEmpty() || !isAmmunitionKind(stack, kind);
	}

	private static boolean finite(Vec3 point) {
		return Double.isFinite(point.x) && Double.isFinite(point.y) && Double.isFinite(point.z);
	}

	/**
	 * Walking the superclass chain lets subclasses of the named class match as well.
	 */
	private static boolean hasClassName(Class<?> type, String expectedName) {
		for (Class<?> current = type; current != null; current = current.getSuperclass())
			if (expectedName.equals(current.getName())) return true;
		return false;
	}

	@Nullable
	private static BlockEntity getBreech(Object contraption) {
		Object rawStart = invokeNoArg(contraption, "getStartPos");
		Field presentField = findField(contraption.getClass(), "presentBlockEntities");
		if (!(rawStart instanceof BlockPos start) || presentField == null) return null;
		try {
			// Required because the field is read reflectively and need not be public.
			presentField.setAccessible(true);
			Object rawMap = presentField.get(contraption);
			return rawMap instanceof Map<?, ?> map && map.get(start) instanceof BlockEntity breech
				? breech : null;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
			return null;
		}
	}

	@Nullable
	private static Object invokeNoArg(@Nullable Object owner, String name) {
		if (owner == null) return null;
		try {
			Method method = owner.getClass().getMethod(name);
			return method.invoke(owner);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
			return null;
		}
	}

	@Nullable
	private static ItemStack itemStackResult(@Nullable Object owner, String name) {
		Object result = invokeNoArg(owner, name);
		return result instanceof ItemStack stack ? stack : null;
	}

	@Nullable
	private static Number numberResult(@Nullable Object owner, String name) {
		Object result = invokeNoArg(owner, name);
		return result instanceof Number number ? number : null;
	}

	/**
	 * True only when a public one-argument ItemStack method was found and ran without throwing.
	 */
	private static boolean invokeItemStackArg(Object owner, String name, ItemStack stack) {
		try {
			Method method = owner.getClass().getMethod(name, ItemStack.class);
			method.invoke(owner, stack);
			return true;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
			return false;
		}
	}

	@Nullable
	private static Field findField(Class<?> type, String name) {
		Class<?> current = type;
		while (current != null) {
			try {
				return current.getDeclaredField(name);
			} catch (NoSuchFieldException | LinkageError ignored) {
				current = current.getSuperclass();
			}
		}
		return null;
	}

	private static void sync(CannonRef cannon) {
		// Runs only for cannons on a sub-level and only when that mod is loaded; the compat class
		// is loaded by name so this class does not depend on it.
		if (cannon.subLevelId() == null || !ModList.get().isLoaded("createbigcannons")) return;
		Entity entity = cannon.entity();
		if (entity == null) return;
		try {
			Class<?> compat = Class.forName(CBC_SYNC_COMPAT, true,
				MaidCannonLoading.class.getClassLoader());
			compat.getMethod("sync", Level.class, UUID.class, Entity.class, BlockEntity.class)
				.invoke(null, cannon.level(), cannon.subLevelId(), entity, cannon.breech());
		} catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
			// Sync compat is optional; failures are ignored.
		}
	}

	/**
	 * Pairs one depot with one cannon; each action below re-checks both against the live world
	 * before acting.
	 */
	public static final class Target {
		private final DepotRef depot;
		private final CannonRef cannon;

		private Target(DepotRef depot, CannonRef cannon) {
			this.depot = depot;
			this.cannon = cannon;
		}

		public UUID cannonId() { return cannon.entityId(); }
		public Vec3 depotWorldCenter() { return depot.worldCenter(); }
		public Vec3 breechWorldCenter() { return cannon.breechWorldCenter(); }
		/**
		 * Uses valid(false), so a loaded chamber does not hide an open breech.
		 */
		public boolean isBreechOpen() {
			return cannon.valid(false)
				&& Boolean.TRUE.equals(invokeNoArg(cannon.breech(), "isOpen"));
		}

		/**
		 * Expired claims on every cannon are purged first; since the test is strictly less-than, a
		 * claim taken at tick 1000 still blocks other maids at 1100 and lapses at 1101. The owner
		 * may reclaim at any time, which renews the expiry.
		 */
		public boolean tryClaim(UUID maidId, long gameTime) {
			synchronized (CLAIMS) {
				CLAIMS.entrySet().removeIf(entry -> entry.getValue().expiresAt < gameTime);
				Claim current = CLAIMS.get(cannon.entityId());
				if (current != null && !current.maidId().equals(maidId)) return false;
				CLAIMS.put(cannon.entityId(), new Claim(maidId, gameTime + CLAIM_TICKS));
				return true;
			}
		}

		/**
		 * Only the owning maid can remove a claim; others leave it to expire.
		 */
		public void release(UUID maidId) {
			synchronized (CLAIMS) {
				Claim current = CLAIMS.get(cannon.entityId());
				if (current != null && current.maidId().equals(maidId))
					CLAIMS.remove(cannon.entityId());
			}
		}

		/**
		 * Both references must still be live, the depot must hold ammunition this cannon accepts,
		 * the chamber must be unloaded, and both blocks must lie within 5 blocks of the given
		 * world position.
		 */
		public boolean isReady(Vec3 maidWorldPosition) {
			return depot.valid(true) && cannon.valid(true) && isCompatibleAmmunition(
				depot.depot.getHeldItem(), cannon)
				&& depot.worldCenter().distanceToSqr(maidWorldPosition) <= SEARCH_RADIUS_SQR
				&& cannon.worldCenter().distanceToSqr(maidWorldPosition) <= SEARCH_RADIUS_SQR;
		}

		public boolean isCannonAvailable(Vec3 maidWorldPosition, boolean requireUnloaded) {
			return cannon.valid(requireUnloaded)
				&& cannon.worldCenter().distanceToSqr(maidWorldPosition) <= SEARCH_RADIUS_SQR;
		}

		/**
		 * Stray non-ammunition contents are cleared before opening. An already open breech only
		 * triggers a sync; otherwise the breech is toggled and counted as opening if it now
		 * reports open or a positive open direction.
		 */
		public boolean openBreech() {
			if (!cannon.valid(true)) return false;
			ItemStack chamber = itemStackResult(cannon.breech(), "getInputBuffer");
			if (chamber == null) return false;
			if (!chamber.isEmpty()) {
				if (!isUnloaded(chamber, cannon.ammunitionKind())) return false;
				invokeNoArg(cannon.breech(), "clearInputBuffer");
			}
			if (Boolean.TRUE.equals(invokeNoArg(cannon.breech(), "isOpen"))) {
				sync(cannon);
				return true;
			}
			invokeNoArg(cannon.breech(), "toggleOpening");
			Number direction = numberResult(cannon.breech(), "getOpenDirection");
			boolean accepted = Boolean.TRUE.equals(invokeNoArg(cannon.breech(), "isOpen"))
				|| direction != null && direction.intValue() > 0;
			if (accepted) sync(cannon);
			return accepted;
		}

		/**
		 * Works on copies and writes the remainder back, so a depot holding 5 rounds returns a
		 * single round and keeps 4; with 1 round the depot is left holding an empty stack.
		 */
		public ItemStack takeAmmunition() {
			if (!depot.valid(true)) return ItemStack.EMPTY;
			ItemStack held = depot.depot.getHeldItem();
			if (!isCompatibleAmmunition(held, cannon)) return ItemStack.EMPTY;
			ItemStack round = held.copy();
			round.setCount(1);
			ItemStack remaining = held.copy();
			remaining.shrink(1);
			depot.depot.setHeldItem(remaining);
			depot.sync();
			return round;
		}

		/**
		 * Uses valid(false) so an emptied depot can take the round back. The whole stack is
		 * merged, and a merge over the stack limit is refused with nothing changed; 63 held plus 2
		 * returned at a limit of 64 fails.
		 */
		public boolean returnAmmunition(ItemStack ammunition) {
			if (!isCompatibleAmmunition(ammunition, cannon) || !depot.valid(false)) return false;
			ItemStack held = depot.depot.getHeldItem();
			if (held.isEmpty()) {
				depot.depot.setHeldItem(ammunition.copy());
				depot.sync();
				return true;
			}
			if (!ItemStack.isSameItemSameComponents(held, ammunition)
				|| held.getCount() >= held.getMaxStackSize()) return false;
			ItemStack merged = held.copy();
			merged.grow(ammunition.getCount());
			if (merged.getCount() > merged.getMaxStackSize()) return false;
			depot.depot.setHeldItem(merged);
			depot.sync();
			return true;
		}

		/**
		 * Requires an open breech and an empty chamber. A copy of one item is inserted and the
		 * caller's stack is left unchanged, so the caller must remove the round from its own
		 * stack.
		 */
		public boolean insertAmmunition(ItemStack ammunition) {
			if (!isCompatibleAmmunition(ammunition, cannon) || !cannon.valid(true)
				|| !Boolean.TRUE.equals(invokeNoArg(cannon.breech(), "isOpen"))) return false;
			ItemStack chamber = itemStackResult(cannon.breech(), "getInputBuffer");
			if (chamber == null || !chamber.isEmpty()) return false;
			ItemStack inserted = ammunition.copy();
			inserted.setCount(1);
			if (!invokeItemStackArg(cannon.breech(), "setInputBuffer", inserted)) return false;
			sync(cannon);
			return true;
		}

		/**
		 * Toggles only when the breech reports open; success means it now reports closed or a
		 * negative open direction.
		 */
		public boolean closeBreech() {
			if (!cannon.valid(false)) return false;
			if (Boolean.TRUE.equals(invokeNoArg(cannon.breech(), "isOpen")))
				invokeNoArg(cannon.breech(), "toggleOpening");
			Number direction = numberResult(cannon.breech(), "getOpenDirection");
			boolean accepted = !Boolean.TRUE.equals(invokeNoArg(cannon.breech(), "isOpen"))
				|| direction != null && direction.intValue() < 0;
			if (accepted) sync(cannon);
			return accepted;
		}
	}

	public static final class SeatTarget {
		private final Level level;
		private final BlockPos pos;
		@Nullable private final UUID subLevelId;
		private final Vec3 worldCenter;

		private SeatTarget(Level level, BlockPos pos, @Nullable UUID subLevelId,
			Vec3 worldCenter) {
			this.level = level;
			this.pos = pos;
			this.subLevelId = subLevelId;
			this.worldCenter = worldCenter;
		}

		/**
		 * For a sub-level seat the position is recomputed from the current pose so it follows the
		 * moving sub-level; the stored center is used when the sub-level is gone or the result is
		 * not finite.
		 */
		public Vec3 worldCenter() {
			if (subLevelId != null) {
				SubLevel subLevel = SubLevelContainer.getContainer(level).getSubLevel(subLevelId);
				if (subLevel != null && !subLevel.isRemoved()) {
					Vec3 current = subLevel.logicalPose().transformPosition(Vec3.atCenterOf(pos));
					if (finite(current)) return current;
				}
			}
			return worldCenter;
		}

		public boolean isSableSeat() { return subLevelId != null; }

		/**
		 * Stores the packed block position, the dimension id and, for sub-level seats, the
		 * sub-level UUID; rememberedSeat reads these back.
		 */
		public void remember(Entity rider) {
			if (rider == null) return;
			CompoundTag memory = new CompoundTag();
			memory.putLong("Pos", pos.asLong());
			memory.putString("Dimension", level.dimension().location().toString());
			if (subLevelId != null) memory.putUUID("SubLevel", subLevelId);
			rider.getPersistentData().put(LOADING_SEAT_MEMORY, memory);
		}

		/** True when the rider is riding a seat entity at this seat's position and level. */
		public boolean isCurrentSeat(Entity rider) {
			Entity vehicle = rider == null ? null : rider.getVehicle();
			return vehicle instanceof SeatEntity
				&& vehicle.level() == level
				&& vehicle.blockPosition().equals(pos)
				&& vehicle.hasPassenger(rider);
		}

		/** The block must still be a seat and not be occupied by someone else. */
		public boolean isValidFor(Entity rider) {
			// hasChunkAt is checked first so an unloaded chunk makes the seat invalid instead of
			// being read.
			return level.hasChunkAt(pos) && level.getBlockState(pos).getBlock() instanceof SeatBlock
				&& available(level, pos, rider);
		}

		/**
		 * Seats the rider, reusing a free existing seat entity or letting Create
		 * create one when none exists.
		 */
		public boolean sit(Entity rider) {
			if (rider == null || !isValidFor(rider)) return false;
			if (isCurrentSeat(rider)) return true;
			// The rider is dismounted before the sub-level check below, so a failure there leaves
			// the rider dismounted.
			if (rider.isPassenger()) rider.stopRiding();
			SubLevel targetSubLevel = subLevelId == null ? null
				: SubLevelContainer.getContainer(level).getSubLevel(subLevelId);
			if (subLevelId != null && (targetSubLevel == null || targetSubLevel.isRemoved()))
				return false;
			// Sable collision tracking is set to the seat's sub-level, or cleared to null for a
			// root-level seat.
			if (rider instanceof EntityMovementExtension movement)
				movement.sable$setTrackingSubLevel(targetSubLevel);
			List<SeatEntity> existing = seatEntities(level, pos);
			for (SeatEntity seat : existing) {
				if (seat.hasPassenger(rider)) return true;
				// Reuses an empty seat entity by forced riding; any seat entity with another
				// passenger is passed over.
				if (seat.getPassengers().isEmpty() && rider.startRiding(seat, true)) return true;
			}
			// Seat entities that exist but are all taken mean the seat is occupied, so no new one
			// is created.
			if (!existing.isEmpty()) return false;
			// Create spawns a seat entity and mounts the rider; success is confirmed by checking
			// the rider's vehicle afterward.
			SeatBlock.sitDown(level, pos, rider);
			return isCurrentSeat(rider);
		}

		/**
		 * Order matters: the rider already sitting on one entity returns true before any other
		 * occupied entity is examined; with no entities the seat is free.
		 */
		private static boolean available(Level level, BlockPos pos, Entity rider) {
			List<SeatEntity> seats = seatEntities(level, pos);
			if (seats.isEmpty()) return true;
			for (SeatEntity seat : seats) {
				if (seat.hasPassenger(rider)) return true;
				if (!seat.getPassengers().isEmpty()) return false;
			}
			return true;
		}

		private static List<SeatEntity> seatEntities(Level level, BlockPos pos) {
			// The box covers exactly the one block at this position, and removed seat entities are
			// ignored.
			return level.getEntitiesOfClass(SeatEntity.class, new AABB(pos),
				seat -> !seat.isRemoved());
		}
	}

	/**
	 * Keeps the best seat seen across all levels by distance to the depot, then distance to the
	 * maid, then the smaller packed block position.
	 */
	private static final class SeatSearch {
		private final Vec3 maidWorld;
		private final Entity rider;
		@Nullable private SeatTarget best;
		private double bestDepotDistance = Double.POSITIVE_INFINITY;
		private double bestMaidDistance = Double.POSITIVE_INFINITY;

		private SeatSearch(Vec3 maidWorld, Entity rider) {
			this.maidWorld = maidWorld;
			this.rider = rider;
		}

		/**
		 * A seat 4 from the depot beats one 5 away whatever their maid distances; on equal depot
		 * distance the seat nearer the maid wins.
		 */
		private void consider(SeatTarget candidate, double depotDistance, double maidDistance) {
			int depotOrder = Double.compare(depotDistance, bestDepotDistance);
			int maidOrder = Double.compare(maidDistance, bestMaidDistance);
			boolean deterministicTie = depotOrder == 0 && maidOrder == 0 && best != null
				&& candidate.pos.asLong() < best.pos.asLong();
			if (best == null || depotOrder < 0 || depotOrder == 0 && maidOrder < 0
				|| deterministicTie) {
				best = candidate;
				bestDepotDistance = depotDistance;
				bestMaidDistance = maidDistance;
			}
		}
	}

	private record Claim(UUID maidId, long expiresAt) {}

	private record LocalBounds(BlockPos min, BlockPos max) {}

	private record DepotRef(Level level, BlockPos pos, @Nullable UUID subLevelId,
		DepotBlockEntity depot, double distanceSqr) {
		/**
		 * The block entity must be the very instance captured during the scan, so a depot broken
		 * and replaced at the same spot is rejected.
		 */
		private boolean valid(boolean requireCartridge) {
			if (!level.hasChunkAt(pos) || level.getBlockEntity(pos) != depot || depot.isRemoved())
				return false;
			return !requireCartridge || isSupportedAmmunition(depot.getHeldItem());
		}

		private Vec3 worldCenter() {
			return Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(pos));
		}

		/**
		 * Marks the depot changed and notifies clients; for a depot on a server sub-level, its
		 * update packet is also sent directly to each player tracking that sub-level.
		 */
		private void sync() {
			depot.setChanged();
			depot.notifyUpdate();
			if (subLevelId == null) return;
			SubLevel subLevel = SubLevelContainer.getContainer(level).getSubLevel(subLevelId);
			if (!(subLevel instanceof ServerSubLevel serverSubLevel)) return;
			ClientboundBlockEntityDataPacket packet = depot.getUpdatePacket();
			if (packet == null) return;
			for (UUID playerId : serverSubLevel.getTrackingPlayers())
				if (serverSubLevel.getLevel().getPlayerByUUID(playerId) instanceof
					ServerPlayer player) player.connection.send(packet);
		}
	}

	private record CannonRef(Level level, BlockPos pos, @Nullable UUID subLevelId,
		BlockEntity mount, UUID entityId, BlockEntity breech, AmmunitionKind ammunitionKind,
		double distanceSqr) {
		@Nullable
		private Entity entity() {
			Object mounted = invokeNoArg(mount, "getContraption");
			return mounted instanceof Entity entity && entityId.equals(entity.getUUID())
				&& !entity.isRemoved() ? entity : null;
		}

		/**
		 * Besides the mount and entity, the contraption's breech must be the same instance found
		 * during the scan; with requireUnloaded the chamber must also be free of this kind's
		 * ammunition.
		 */
		private boolean valid(boolean requireUnloaded) {
			Entity mountedEntity = entity();
			Object contraption = mountedEntity == null ? null : invokeNoArg(mountedEntity, "getContraption");
			if (!level.hasChunkAt(pos) || level.getBlockEntity(pos) != mount || mount.isRemoved()
				|| contraption == null || getBreech(contraption) != breech) return false;
			ItemStack chamber = itemStackResult(breech, "getInputBuffer");
			return chamber != null && (!requireUnloaded || isUnloaded(chamber, ammunitionKind));
		}

		private Vec3 worldCenter() {
			return Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(pos));
		}

		/**
		 * The breech's contraption-local position is turned into a global one with zero partial
		 * tick, then projected out of any sub-level; if that fails the mount's center is used.
		 */
		private Vec3 breechWorldCenter() {
			Entity mountedEntity = entity();
			if (mountedEntity instanceof AbstractContraptionEntity contraptionEntity) {
				Vec3 localCenter = contraptionEntity.toGlobalVector(
					Vec3.atCenterOf(breech.getBlockPos()), 0.0f);
				Vec3 worldCenter = Sable.HELPER.projectOutOfSubLevel(mountedEntity.level(),
					localCenter);
				if (finite(worldCenter)) return worldCenter;
			}
			return worldCenter();
		}
	}

	private enum AmmunitionKind { MEDIUM_CANNON }

	/**
	 * Holding the class lookup in a nested class defers it until the field is first read; the
	 * class is loaded without initialization and is null when the mod is absent.
	 */
	private static final class OptionalClasses {
		private static final Class<?> MEDIUM_AMMO_ITEM = load(MaidCannonLoading.MEDIUM_AMMO_ITEM);

		@Nullable
		private static Class<?> load(String name) {
			try {
				return Class.forName(name, false, MaidCannonLoading.class.getClassLoader());
			} catch (ClassNotFoundException | LinkageError ignored) {
				return null;
			}
		}
	}

	/**
	 * One instance accumulates candidates from the root scan and every sub-level scan, so the
	 * per-kind cap of 32 covers the whole search.
	 */
	private static final class ScanResults {
		private final List<DepotRef> depots = new ArrayList<>();
		private final List<CannonRef> cannons = new ArrayList<>();
	}

	private MaidCannonLoading() {}
}
