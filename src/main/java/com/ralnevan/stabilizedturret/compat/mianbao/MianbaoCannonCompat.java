/*
 * Maps block registry ids in the mianbaos_modernwarfare namespace to two cannon families,
 * autocannon and rotary. It answers whether a block state is a breech or an allowed barrel for a
 * family. Every check goes through the block's registry key, so blocks from other namespaces fall
 * outside every set. It also attaches one shared barrel movement behaviour to each loaded barrel
 * block that has none, and a guard makes this happen only once.
 */
package com.ralnevan.stabilizedturret.compat.mianbao;

import com.simibubi.create.api.behaviour.movement.MovementBehaviour;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/** Block ids and cannon families of Mianbao's cannon blocks. */
public final class MianbaoCannonCompat {
    public static final String MOD_ID = "mianbaos_modernwarfare";
    public static final ResourceLocation AUTOCANNON_BREECH = id("autocannonbreech");
    public static final ResourceLocation AUTOCANNON_WIDE_BARREL = id("autocannonwidebarrel");
    public static final ResourceLocation AUTOCANNON_MID_BARREL = id("autocannonmidbarrel");
    public static final ResourceLocation AUTOCANNON_FINE_BARREL = id("autocannonfinebarrel");
    public static final ResourceLocation AUTOCANNON_MUZZLE_BRAKE = id("autocannonmuzzlebrake");
    public static final ResourceLocation ROTARY_CANNON_BREECH = id("rotarycannonbreech");
    public static final ResourceLocation ROTARY_CANNON_BARREL = id("rotarycannonbarrel");
    public static final ResourceLocation ROTARY_GUN_BARREL = id("rotarygunbarrel");
    /**
     * The muzzle brake counts as an autocannon barrel. Breeches are in neither barrel set, so
     * isAnyBarrel is false for them.
     */
    private static final Set<ResourceLocation> AUTOCANNON_BARRELS =
            Set.of(AUTOCANNON_WIDE_BARREL, AUTOCANNON_MID_BARREL, AUTOCANNON_FINE_BARREL, AUTOCANNON_MUZZLE_BRAKE);
    private static final Set<ResourceLocation> ROTARY_BARRELS =
            Set.of(ROTARY_CANNON_BARREL, ROTARY_GUN_BARREL);
    /**
     * Breeches and barrels both map to their family. Any id not listed here makes family() return
     * null.
     */
    private static final Map<ResourceLocation, Family> FAMILIES = Map.ofEntries(
            Map.entry(AUTOCANNON_BREECH, Family.AUTOCANNON),
            Map.entry(AUTOCANNON_WIDE_BARREL, Family.AUTOCANNON),
            Map.entry(AUTOCANNON_MID_BARREL, Family.AUTOCANNON),
            Map.entry(AUTOCANNON_FINE_BARREL, Family.AUTOCANNON),
            Map.entry(AUTOCANNON_MUZZLE_BRAKE, Family.AUTOCANNON),
            Map.entry(ROTARY_CANNON_BREECH, Family.ROTARY),
            Map.entry(ROTARY_CANNON_BARREL, Family.ROTARY),
            Map.entry(ROTARY_GUN_BARREL, Family.ROTARY));
    /**
     * Read and written only inside the synchronized registration method, so concurrent callers
     * register at most once. It is set even when some ids were not in the registry, and those ids
     * are not tried again.
     */
    private static boolean movementBehavioursRegistered;

    private MianbaoCannonCompat() {}

    /** Registers the barrel movement behaviour once for every loaded barrel block without one. */
    public static synchronized void registerMovementBehaviours() {
        if (movementBehavioursRegistered) return;
        // One instance serves all six barrel ids.
        MianbaoRotaryBarrelMovementBehaviour rotary = new MianbaoRotaryBarrelMovementBehaviour();
        // Holds the blocks already handled in this pass, so two ids that resolve to the same Block
        // register it only once.
        Set<Block> registered = new HashSet<>();
        registerMovementBehaviour(AUTOCANNON_WIDE_BARREL, rotary, registered);
        registerMovementBehaviour(AUTOCANNON_MID_BARREL, rotary, registered);
        registerMovementBehaviour(AUTOCANNON_FINE_BARREL, rotary, registered);
        registerMovementBehaviour(AUTOCANNON_MUZZLE_BRAKE, rotary, registered);
        registerMovementBehaviour(ROTARY_CANNON_BARREL, rotary, registered);
        registerMovementBehaviour(ROTARY_GUN_BARREL, rotary, registered);
        movementBehavioursRegistered = true;
    }

    private static void registerMovementBehaviour(ResourceLocation id,
                                                  MovementBehaviour behaviour,
                                                  Set<Block> registered) {
        // An id absent from the block registry gives null here, and that barrel is skipped instead
        // of failing.
        Block block = BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
        // The block is added to the handled set before the registry check. Any behaviour already
        // registered for the block is left in place.
        if (block != null && registered.add(block)
                && MovementBehaviour.REGISTRY.get(block) == null) {
            MovementBehaviour.REGISTRY.register(block, behaviour);
        }
    }

    /**
     * Returns null for any block outside FAMILIES, so callers need a null check before using the
     * result.
     */
    public static Family family(BlockState state) {
        return FAMILIES.get(id(state.getBlock()));
    }

    /**
     * Only the breech of the given family matches, so the autocannon breech with Family.ROTARY
     * gives false. Only ROTARY is tested, so a null family compares against the autocannon breech.
     */
    public static boolean isBreech(BlockState state, Family family) {
        ResourceLocation id = id(state.getBlock());
        return id.equals(family == Family.ROTARY ? ROTARY_CANNON_BREECH : AUTOCANNON_BREECH);
    }

    /**
     * As with isBreech, any family other than ROTARY, null included, checks the autocannon barrel
     * set.
     */
    public static boolean isAllowedBarrel(BlockState state, Family family) {
        ResourceLocation id = id(state.getBlock());
        return (family == Family.ROTARY ? ROTARY_BARRELS : AUTOCANNON_BARRELS).contains(id);
    }

    public static boolean isRotaryBarrel(BlockState state) {
        return ROTARY_BARRELS.contains(id(state.getBlock()));
    }

    public static boolean isAutocannonBarrel(BlockState state) {
        return AUTOCANNON_BARRELS.contains(id(state.getBlock()));
    }

    public static boolean isAnyBarrel(BlockState state) {
        ResourceLocation id = id(state.getBlock());
        return AUTOCANNON_BARRELS.contains(id) || ROTARY_BARRELS.contains(id);
    }

    /**
     * Blocks without a horizontal facing default to NORTH, which gives the Z axis and step (0, 0,
     * -1).
     */
    public static Direction facing(BlockState state) {
        return state.hasProperty((Property) BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
    }

    public static ResourceLocation id(Block block) {
        return BuiltInRegistries.BLOCK.getKey(block);
    }

    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    public enum Family {
        /**
         * Each family pairs a shot interval with a rate. At 20 ticks a second, a 3-tick interval
         * gives 20 × 60 / 3 = 400 rounds per minute, and a 1-tick interval gives 1200.
         */
        AUTOCANNON(3, 400),
        ROTARY(1, 1_200);

        private final int shotIntervalTicks;
        private final int roundsPerMinute;

        Family(int shotIntervalTicks, int roundsPerMinute) {
            this.shotIntervalTicks = shotIntervalTicks;
            this.roundsPerMinute = roundsPerMinute;
        }

        public int shotIntervalTicks() {
            return shotIntervalTicks;
        }

        public int roundsPerMinute() {
            return roundsPerMinute;
        }
    }
}
