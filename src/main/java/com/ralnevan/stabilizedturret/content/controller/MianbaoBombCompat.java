/*
 * Describes the bomb racks of the mianbaos_modernwarfare namespace and fires them on command. A
 * fixed table maps each rack block id to a weapon type, loaded ammo, release procedure name and
 * release speed, and a second table pairs each bomb type with its projectile entity id. For a
 * bound rack, rackLevel resolves the loaded level that holds it, which may be a sub-level, and the
 * release point and velocity are computed there and projected into world space. fireOne checks
 * type and capacity, then calls the release procedure by reflection while a thread-local Launch
 * tells spawn hooks which rack is releasing. It judges success by the ammo that the block encodes
 * after the call.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.StabilizedTurret;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Physical bomb-rack release data for Mianbao's racks. */
public final class MianbaoBombCompat {
    /**
     * ammo is the number of bombs that this block variant holds. releaseSpeed is the speed along
     * the rack's facing that releaseVelocity adds on top of the carrier's velocity.
     */
    public record Rack(MianbaoAircraftCompat.WeaponType type, int ammo, String procedure, double releaseSpeed) {}
    /**
     * Built once when the class loads and immutable afterwards, so lookups need no locking.
     */
    private static final Map<ResourceLocation, Rack> RACKS = racks();
    /**
     * Caches each procedure lookup by name, failures included as an empty Optional, so a missing
     * class is searched for only once.
     */
    private static final Map<String, Optional<Method>> FIRE_METHODS = new ConcurrentHashMap<>();
    /** Current structured release context for Mianbao rack-owned projectile spawn hooks. */
    record Launch(Level level, BlockPos pos, BindingRef binding, MianbaoAircraftCompat.WeaponType type,
                  CompoundTag settings) {}

    /**
     * Set only while fireOne runs a procedure. The previous value is restored afterwards, so a
     * nested release sees its own context and the outer one returns once the nested release
     * finishes.
     */
    private static final ThreadLocal<Launch> LAUNCH = new ThreadLocal<>();

    /** Nullable release context of the current thread. */
    @Nullable
    static Launch currentLaunch() { return LAUNCH.get(); }
    /** Bomb entity paths in weapon-type order, starting at {@code BOMB}. */
    private static final String[] ENTITY_PATHS = {
        "bombtanshe", "medium_bombtanshe", "clusterbombtanshe", "earthpenetratorbombtanshe", "fire_bombtanshe",
        "highresistancebombtanshe", "jdam_1tanshe", "jdam_2_tanshe", "nuclearbombtanshe", "white_phosphorusbombtanshe",
        "gasbombtanshe", "glidebombtanshe", "littlebomb"
    };

    /** Maps a bomb entity id to its weapon type; the second white-phosphorus entity maps to the same type. */
    @Nullable public static MianbaoAircraftCompat.WeaponType entityWeapon(ResourceLocation entity) {
        // Ids from any other namespace return null before the path is compared.
        if (!entity.getNamespace().equals("mianbaos_modernwarfare")) return null;
        // This second entity path is not in ENTITY_PATHS, so it is matched separately.
        if (entity.getPath().equals("whitephosphorusbombtanshe_2")) return MianbaoAircraftCompat.WeaponType.WHITE_PHOSPHORUS_BOMB;
        // Index i is added to BOMB's ordinal, which assumes the bomb constants are declared in
        // ENTITY_PATHS order. For example, "clusterbombtanshe" at index 2 gives the constant two
        // after BOMB.
        for (int i = 0; i < ENTITY_PATHS.length; i++) if (ENTITY_PATHS[i].equals(entity.getPath()))
            return MianbaoAircraftCompat.WeaponType.values()[MianbaoAircraftCompat.WeaponType.BOMB.ordinal() + i];
        return null;
    }

    /**
     * Reverses entityWeapon, using the ordinal offset from BOMB as the array index. White
     * phosphorus always maps to the first of its two entity paths.
     */
    public static ResourceLocation entityType(MianbaoAircraftCompat.WeaponType type) {
        if (!isBomb(type)) throw new IllegalArgumentException("Not a bomb: " + type);
        return id(ENTITY_PATHS[type.ordinal() - MianbaoAircraftCompat.WeaponType.BOMB.ordinal()]);
    }

    /**
     * Single-type racks hold one bomb each. The procedure strings are later completed to class
     * names by findFireMethod.
     */
    private static Map<ResourceLocation, Rack> racks() {
        Map<ResourceLocation, Rack> result = new HashMap<>();
        add(result, "bombrack", MianbaoAircraftCompat.WeaponType.BOMB, "Bombrackgo", 0);
        add(result, "medium_bombrack", MianbaoAircraftCompat.WeaponType.MEDIUM_BOMB, "MediumBombrackgo", 0);
        add(result, "cluster_bombrack", MianbaoAircraftCompat.WeaponType.CLUSTER_BOMB, "ClusterBombrackgo", 0);
        add(result, "earthpenetratorbombrack", MianbaoAircraftCompat.WeaponType.EARTH_PENETRATOR_BOMB, "EarthpenetratorBombrackgo", 0);
        add(result, "fire_bombrack", MianbaoAircraftCompat.WeaponType.FIRE_BOMB, "FireBombrackgo", 0);
        add(result, "highresistancebombrack", MianbaoAircraftCompat.WeaponType.RETARDED_BOMB, "Highresistancebombrackgo", 0);
        add(result, "jdam_1rack", MianbaoAircraftCompat.WeaponType.LASER_BOMB, "Jdam1rackgo", .1f);
        add(result, "jdam_2rack", MianbaoAircraftCompat.WeaponType.JDAM_BOMB, "Jdam2rackgo", .1f);
        add(result, "nuclearbombrack", MianbaoAircraftCompat.WeaponType.NUCLEAR_BOMB, "Nuclear_bomb_rack_drop", 0);
        add(result, "whitephosphorusbombrack", MianbaoAircraftCompat.WeaponType.WHITE_PHOSPHORUS_BOMB, "Whitephosphorusbombgo", .1f);
        add(result, "gasbombrack", MianbaoAircraftCompat.WeaponType.GAS_BOMB, "Gasbombgo", .1f);
        add(result, "glidebombrack", MianbaoAircraftCompat.WeaponType.GLIDE_BOMB, "Glide_bomb_go", .1f);
        add(result, "littilebombrack", MianbaoAircraftCompat.WeaponType.SMALL_BOMB, "Littilebombgo", .1f);
        // Mixed racks exist in variants _1 to _3, where the suffix is the ammo left. Firing _3
        // must turn the block into _2 for fireOne to report success.
        for (int count = 1; count <= 3; count++) {
            result.put(id("mixedmediumbombrack_" + count), new Rack(MianbaoAircraftCompat.WeaponType.MEDIUM_BOMB, count, "Mixedmediumbombrackfire", .1f));
            result.put(id("mixedjdamrack_" + count), new Rack(MianbaoAircraftCompat.WeaponType.LASER_BOMB, count, "Mixedjdamrackfire", .1f));
            result.put(id("mixedglidebomb_" + count), new Rack(MianbaoAircraftCompat.WeaponType.GLIDE_BOMB, count, "Mixed_glide_bomb_rack_go", .1f));
        }
        // Map.copyOf returns an unmodifiable copy of the table.
        return Map.copyOf(result);
    }

    private static void add(Map<ResourceLocation, Rack> result, String path, MianbaoAircraftCompat.WeaponType type, String procedure, double speed) {
        result.put(id(path), new Rack(type, 1, procedure, speed));
    }

    /** All rack block ids, including the generic {@code mixedbombrack}. */
    public static Set<ResourceLocation> rackIds() {
        // mixedbombrack is added only here and not to RACKS, so rack, weaponAt and ammoAt treat it
        // as unknown and fireOne refuses it.
        HashSet<ResourceLocation> result = new HashSet<>(RACKS.keySet());
        result.add(id("mixedbombrack"));
        return Set.copyOf(result);
    }

    /** Whether the weapon type is one of the bomb types. */
    public static boolean isBomb(@Nullable MianbaoAircraftCompat.WeaponType type) {
        // A null type is treated as not a bomb instead of failing in the switch.
        if (type == null) return false;
        return switch (type) {
            case BOMB, MEDIUM_BOMB, CLUSTER_BOMB, EARTH_PENETRATOR_BOMB, FIRE_BOMB, RETARDED_BOMB,
                 LASER_BOMB, JDAM_BOMB, NUCLEAR_BOMB, WHITE_PHOSPHORUS_BOMB, GAS_BOMB, GLIDE_BOMB, SMALL_BOMB -> true;
            default -> false;
        };
    }

    /** Weapon type of a known rack block, or {@code null}. */
    @Nullable public static MianbaoAircraftCompat.WeaponType weaponAt(ResourceLocation id) {
        Rack rack = RACKS.get(id);
        return rack == null ? null : rack.type;
    }
    /** Loaded ammo encoded by the rack block, or 0 for unknown blocks. */
    public static int ammoAt(ResourceLocation id) { Rack rack = RACKS.get(id); return rack == null ? 0 : rack.ammo; }
    /** Release data of a rack block, or {@code null}. */
    @Nullable public static Rack rack(ResourceLocation id) { return RACKS.get(id); }

    /** Returns the physical level only while the exact rack is currently loaded. */
    @Nullable static Level rackLevel(Level level, BindingRef ref) {
        // Returns null unless the rack's chunk is loaded and the reference targets this level.
        if (level == null || ref == null || !level.hasChunkAt(ref.pos()) || !ref.isSameTarget(level)) return null;
        // A reference with no sub-level id points at a rack placed directly in the world.
        if (ref.subLevelId() == null) return level;
        // A missing or removed sub-level counts as unloaded.
        SubLevel body = SubLevelContainer.getContainer(level).getSubLevel(ref.subLevelId());
        return body == null || body.isRemoved() ? null : body.getLevel();
    }

    /** The release procedures drop at {@code (x+.5,y-2,z+.5)} plus {@code .6*facing}. */
    public static Vec3 localReleasePoint(BlockPos pos, BlockState state) {
        // For example, a rack at (10,64,10) facing east gives (10.5,62,10.5) plus (0.6,0,0), which
        // is (11.1,62,10.5) in the rack's own level coordinates.
        return new Vec3(pos.getX() + .5, pos.getY() - 2, pos.getZ() + .5).add(Vec3.atLowerCornerOf(facing(state).getNormal()).scale(.6));
    }
    /**
     * Checks FACING, then HORIZONTAL_FACING, then AXIS, where an AXIS of X yields EAST. A state
     * with none of these defaults to NORTH.
     */
    static Direction facing(BlockState state) {
        return state.hasProperty(BlockStateProperties.FACING) ? state.getValue(BlockStateProperties.FACING)
            : state.hasProperty(BlockStateProperties.HORIZONTAL_FACING) ? state.getValue(BlockStateProperties.HORIZONTAL_FACING)
            : state.hasProperty(BlockStateProperties.AXIS) ? Direction.fromAxisAndDirection(state.getValue(BlockStateProperties.AXIS), Direction.AxisDirection.POSITIVE)
            : Direction.NORTH;
    }

    /** World projectile creation point or {@code null} when no loaded exact rack owns it. */
    @Nullable public static Vec3 releasePoint(Level level, BindingRef ref) {
        Level local = rackLevel(level, ref);
        // The point is computed in the rack level's coordinates and projected out of any sub-level
        // into the world.
        return local == null ? null : Sable.HELPER.projectOutOfSubLevel(local, localReleasePoint(ref.pos(), local.getBlockState(ref.pos())));
    }
    /** Common projectile and carrier-local release velocity for guided and unguided bombs. */
    public static Vec3 releaseVelocity(Level level, BindingRef ref) {
        Level local = rackLevel(level, ref);
        if (local == null) return Vec3.ZERO;
        BlockState state = local.getBlockState(ref.pos());
        Rack rack = RACKS.get(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        if (rack == null) return Vec3.ZERO;
        Vec3 point = localReleasePoint(ref.pos(), state);
        Vec3 worldPoint = Sable.HELPER.projectOutOfSubLevel(local, point);
        // Projects one point at the release point and one a block ahead of it, then subtracts
        // them. This turns the rack's facing by the sub-level's rotation as well.
        Vec3 facing = Sable.HELPER.projectOutOfSubLevel(local, point.add(Vec3.atLowerCornerOf(facing(state).getNormal())))
            .subtract(worldPoint).normalize();
        // Racks with a release speed of 0 give a velocity equal to the carrier's velocity at the
        // release point.
        return facing.scale(rack.releaseSpeed).add(MianbaoAircraftCompat.carrierVelocityAtPoint(level, ref, point));
    }

    /** Whether a rack release at this exact position is in progress on the current thread. */
    public static boolean isCommanded(Level level, BlockPos pos) {
        // The level is compared by identity with the local level stored by fireOne, so a sub-level
        // rack must be queried with its sub-level's Level.
        Launch launch = LAUNCH.get();
        return launch != null && launch.level == level && launch.pos.equals(pos);
    }

    /** Executes the MCreator release procedure once and uses block-state ammo as the result. */
    public static boolean fireOne(Level level, BindingRef ref, MianbaoAircraftCompat.WeaponType expected) {
        Level local = rackLevel(level, ref);
        // Releases run only on the server side.
        if (local == null || local.isClientSide()) return false;
        BlockState state = local.getBlockState(ref.pos());
        Rack rack = RACKS.get(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        // The block must be a known rack whose type matches the caller's expected type.
        if (rack == null || rack.type != expected) return false;
        // Checked before any state changes, so a refused release leaves the rack untouched.
        if (!MianbaoBombProjectileHandler.hasLaunchCapacity(expected)) return false;
        Optional<Method> method = FIRE_METHODS.computeIfAbsent(rack.procedure, MianbaoBombCompat::findFireMethod);
        if (method.isEmpty()) return false;
        // Copy the aiming settings before release so they can be restored on racks with ammo left.
        BlockEntity before = local.getBlockEntity(ref.pos());
        // If there is no block entity, an empty tag is stored, and nothing is restored later.
        final CompoundTag settings = before == null ? new CompoundTag() : before.getPersistentData().copy();
        // The outer context is kept so that the finally block can restore it.
        Launch previous = LAUNCH.get();
        LAUNCH.set(new Launch(local, ref.pos(), ref, expected, settings));
        try (FireControlMissileCommandGuard.Scope ignored = FireControlMissileCommandGuard.enter()) {
            // Calls the static execute method with the rack level and the rack's block coordinates
            // as doubles.
            method.get().invoke(null, local, (double) ref.pos().getX(), (double) ref.pos().getY(), (double) ref.pos().getZ());
            // Ammo is read from the block that occupies the position after the procedure has run.
            // A block outside RACKS yields 0.
            int remaining = ammoAt(BuiltInRegistries.BLOCK.getKey(local.getBlockState(ref.pos()).getBlock()));
            BlockEntity after = local.getBlockEntity(ref.pos());
            if (remaining > 0 && after != null) {
                // Copies only these five keys back, and only if the block still holds ammo and has
                // a block entity.
                for (String key : new String[]{"坐标模式", "target_x", "target_y", "target_z", "深度"}) {
                    if (settings.contains(key)) after.getPersistentData().put(key, settings.get(key).copy());
                }
                after.setChanged();
            }
            // Success means ammo fell by exactly one. For example, a single rack goes from 1 to 0,
            // and mixedjdamrack_2 becomes mixedjdamrack_1.
            return remaining == rack.ammo - 1;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            StabilizedTurret.LOGGER.error("Unable to release bomb {} at {}", expected, ref.pos(), e);
            return false;
        } finally {
            // Removing the value rather than setting it to null leaves no thread-local entry
            // behind once the outermost release ends.
            if (previous == null) LAUNCH.remove();
            else LAUNCH.set(previous);
        }
    }

    private static Optional<Method> findFireMethod(String procedure) {
        try {
            // Builds the procedure class name by appending "Procedure", and needs a public execute
            // method taking a LevelAccessor and three doubles.
            return Optional.of(Class.forName("net.mcreator.myfirstmod.procedures." + procedure + "Procedure")
                .getMethod("execute", LevelAccessor.class, double.class, double.class, double.class));
        } catch (ReflectiveOperationException | LinkageError ex) {
            // A missing class or method is cached as empty, so fireOne then returns false for this
            // rack.
            return Optional.empty();
        }
    }
    /**
     * Every id in this class uses the mianbaos_modernwarfare namespace.
     */
    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", path); }
    private MianbaoBombCompat() {}
}
