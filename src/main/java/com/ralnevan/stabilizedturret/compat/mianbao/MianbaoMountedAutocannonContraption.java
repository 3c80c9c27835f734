/*
 * Assembles a straight line of cannon blocks of one family, a single breech with barrels in front
 * of it, into a mounted cannon contraption that fires autocannon rounds. Ammunition is held as
 * single rounds in a small first-in-first-out buffer, filled from the breech inventory at assembly
 * or through the item handler, plus at most one magazine; fireShot draws from the buffer first and
 * then from the magazine. Each tick counts down the cooldown, advances the spin and recoil
 * animations, reads redstone power at the mount and may call fireShot on the server. On
 * disassembly unspent ammunition goes back into the breech inventory, and the barrel position sets
 * are rebuilt from the stored blocks whenever NBT is read.
 */
package com.ralnevan.stabilizedturret.compat.mianbao;

import com.ralnevan.stabilizedturret.registry.ModContraptionTypes;
import com.ralnevan.stabilizedturret.registry.ModSounds;
import com.simibubi.create.api.contraption.ContraptionType;
import com.simibubi.create.content.contraptions.AssemblyException;
import com.simibubi.create.content.contraptions.StructureTransform;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.IItemHandler;

import org.apache.commons.lang3.tuple.MutablePair;
import org.jetbrains.annotations.Nullable;

import rbasamoyai.createbigcannons.CBCCompatTransformers;
import rbasamoyai.createbigcannons.cannon_control.ControlPitchContraption;
import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlock;
import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlockEntity;
import rbasamoyai.createbigcannons.cannon_control.cannon_types.CBCCannonContraptionTypes;
import rbasamoyai.createbigcannons.cannon_control.cannon_types.ICannonContraptionType;
import rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.ItemCannon;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;
import rbasamoyai.createbigcannons.config.CBCConfigs;
import rbasamoyai.createbigcannons.effects.particles.plumes.AutocannonPlumeParticleData;
import rbasamoyai.createbigcannons.index.CBCEntityTypes;
import rbasamoyai.createbigcannons.multiloader.NetworkPlatform;
import rbasamoyai.createbigcannons.munitions.autocannon.AbstractAutocannonProjectile;
import rbasamoyai.createbigcannons.munitions.autocannon.AutocannonAmmoItem;
import rbasamoyai.createbigcannons.munitions.autocannon.ammo_container.AutocannonAmmoContainerItem;
import rbasamoyai.createbigcannons.munitions.autocannon.config.AutocannonProjectilePropertiesComponent;
import rbasamoyai.createbigcannons.network.ClientboundAnimateCannonContraptionPacket;
import rbasamoyai.createbigcannons.remix.GetItemStorage;
import rbasamoyai.ritchiesprojectilelib.RitchiesProjectileLib;

public final class MianbaoMountedAutocannonContraption extends AbstractMountedCannonContraption implements ItemCannon, GetItemStorage {
    /**
     * Maximum number of single rounds held in inputBuffer; the breech item handler and the
     * assembly-time transfer both stop at this count.
     */
    private static final int INPUT_LIMIT = 5;
    /**
     * Length in ticks of the spin-down after each shot; tickRotaryAnimation eases the angle across
     * exactly this many ticks.
     */
    private static final int ROTARY_COAST_TICKS = 20;
    private static final float ROTARY_FULL_SPEED_DEGREES = 60F;
    private static final float ROTARY_ALIGNMENT_DEGREES = 90F;
    /**
     * Nominal spin per shot, 630 degrees or one and three quarter turns, before markShotAnimation
     * rounds the end angle to a multiple of ROTARY_ALIGNMENT_DEGREES.
     */
    private static final float ROTARY_COAST_NOMINAL_TRAVEL = 630F;
    /**
     * The barrel jumps back this far on a shot and tickBarrelRecoil returns it over
     * AUTOCANNON_RECOIL_RETURN_TICKS, about 0.0667 per tick.
     */
    private static final float AUTOCANNON_RECOIL_DISTANCE = 0.2F;
    private static final int AUTOCANNON_RECOIL_RETURN_TICKS = 3;

    /**
     * Inputs to calculateNethersteelShot: each barrel spends NETHERSTEEL_GAS_LOSS_PER_BARREL of
     * gas, shrinks spread by the multiplier and adds recoil in proportion to the gas still left.
     */
    private static final float NETHERSTEEL_BASE_SPEED = 3F;
    private static final float NETHERSTEEL_INITIAL_GAS = 1.5F;
    private static final float NETHERSTEEL_BASE_SPREAD = 3F;
    private static final float NETHERSTEEL_BASE_RECOIL = 3F;
    private static final float NETHERSTEEL_GAS_LOSS_PER_BARREL = 0.35F;
    private static final float NETHERSTEEL_DRAG_FACTOR = 0.08F;
    private static final float NETHERSTEEL_SPREAD_MULTIPLIER = 0.45F;
    private static final float NETHERSTEEL_RECOIL_PER_REMAINING_GAS = 0.75F;
    private static final float NETHERSTEEL_WEIGHT_PER_BLOCK = 6F;

    /**
     * Muzzle speed used for the fired projectile is 3 plus 1.5 per barrel, counting at most four
     * barrels, so speeds run from 3 up to 9.
     */
    private static final float ROTARY_NETHERSTEEL_BASE_SPEED = 3F;
    private static final float ROTARY_NETHERSTEEL_SPEED_PER_BARREL = 1.5F;
    private static final int ROTARY_NETHERSTEEL_MAX_SPEED_INCREASES = 4;
    private static final int ROTARY_NETHERSTEEL_PROJECTILE_LIFETIME = 85;

    /**
     * Single-count round stacks in firing order; fireShot takes from the head and the item handler
     * appends at the tail.
     */
    private final Deque<ItemStack> inputBuffer = new ArrayDeque<>();
    /**
     * Contraption-local positions of barrel blocks; they are not written to NBT and readNBT
     * rebuilds them from the stored blocks.
     */
    private final Set<BlockPos> barrelPositions = new HashSet<>();
    private final Set<BlockPos> rotaryBarrelPositions = new HashSet<>();
    private final IItemHandler itemStorage = new BreechItemHandler();
    /**
     * Stays null until assemble succeeds or when a saved family name cannot be parsed; fireShot
     * does nothing while it is null.
     */
    private MianbaoCannonCompat.Family family;
    /**
     * Registry id of the barrel block at the muzzle end, which also picks the firing sound.
     */
    private ResourceLocation barrelId;
    private int barrelCount;
    /**
     * Ticks left before the next shot; set from the family's shot interval on each shot and
     * cleared when a rising redstone signal arrives.
     */
    private int firingCooldown;
    /**
     * Redstone strength between 0 and 15, refreshed from the mount every tick and from
     * onRedstoneUpdate.
     */
    private int controllerFirePower;
    /**
     * At most one ammunition container, always kept with a count of 1 or empty.
     */
    private ItemStack magazine = ItemStack.EMPTY;
    /**
     * Current and previous spin angles, kept so rendering can interpolate between ticks; the coast
     * fields describe the spin-down started by the latest shot.
     */
    private float rotaryAngle;
    private float previousRotaryAngle;
    private int rotaryCoastTicks;
    private float rotaryCoastStartAngle;
    private float rotaryCoastTravel;
    private float barrelRecoil;
    private float previousBarrelRecoil;

    /**
     * Scans the whole line of blocks through pos along the start block's facing axis, validates
     * it, then records blocks, block entities and barrel actors relative to pos as the anchor.
     * Returns false only when the start block belongs to no family; every other rule violation is
     * thrown as an AssemblyException carrying a translatable reason.
     */
    public boolean assemble(Level level, BlockPos pos) throws AssemblyException {
        BlockState startState = level.getBlockState(pos);
        MianbaoCannonCompat.Family startFamily = MianbaoCannonCompat.family(startState);
        if (startFamily == null)
            return false;
        Direction.Axis axis = MianbaoCannonCompat.facing(startState).getAxis();
        Direction positive = Direction.fromAxisAndDirection(axis, Direction.AxisDirection.POSITIVE);
        // The line holds pos plus up to getMaxCannonLength blocks in each direction, so it can
        // exceed the limit and be rejected on the next check.
        List<BlockPos> cannonPositions = collectLine(level, pos, positive);
        if (cannonPositions.size() > getMaxCannonLength())
            throw cannonTooLarge();

        // Only one breech is allowed per assembled cannon.
        BlockPos breechWorldPos = null;
        BlockState breechState = null;
        ResourceLocation foundBarrelId = null;
        int foundBarrels = 0;
        // Each block in the line must share the start block's family and be either the single
        // breech or an allowed barrel; foundBarrelId only matters as a non-null marker that a
        // barrel was seen.
        for (BlockPos cannonPos : cannonPositions) {
            BlockState state = level.getBlockState(cannonPos);
            MianbaoCannonCompat.Family stateFamily = MianbaoCannonCompat.family(state);
            if (stateFamily != startFamily) throw assemblyError("mixed_family");
            if (MianbaoCannonCompat.isBreech(state, startFamily)) {
                if (breechWorldPos != null)
                    throw assemblyError("multiple_breeches");
                breechWorldPos = cannonPos;
                breechState = state;
            } else if (MianbaoCannonCompat.isAllowedBarrel(state, startFamily)) {
                ResourceLocation stateId = MianbaoCannonCompat.id(state.getBlock());
                foundBarrelId = stateId;
                foundBarrels++;
            } else {
                throw assemblyError("invalid_block");
            }
        }
        if (breechWorldPos == null || breechState == null)
            throw assemblyError("no_breech");
        if (foundBarrels == 0 || foundBarrelId == null)
            throw assemblyError("no_barrel");
        Direction breechFacing = MianbaoCannonCompat.facing(breechState);
        if (breechFacing.getAxis() != axis)
            throw assemblyError("incorrect_direction");

        // Require a continuous line running from the breech along its facing through every barrel.
        Set<BlockPos> cannonSet = Set.copyOf(cannonPositions);
        // Checks breech plus foundBarrels positions starting at the breech. Because every
        // non-breech block in the line is a barrel, passing this means all barrels sit
        // contiguously in front of the breech. Example: a breech at B facing east with barrels at
        // B+1 and B+2 gives foundBarrels 2 and checks B, B+1, B+2; a barrel behind the breech
        // would leave B+2 absent and fail.
        for (int i = 0; i <= foundBarrels; i++) {
            BlockPos expectedPos = breechWorldPos.relative(breechFacing, i);
            if (!cannonSet.contains(expectedPos))
                throw assemblyError("incorrect_direction");
            BlockState expectedState = level.getBlockState(expectedPos);
            if (MianbaoCannonCompat.facing(expectedState) != breechFacing)
                throw assemblyError("incorrect_direction");
            if (i == 0) {
                if (!MianbaoCannonCompat.isBreech(expectedState, startFamily))
                    throw assemblyError("incorrect_direction");
            } else if (!MianbaoCannonCompat.isAllowedBarrel(expectedState, startFamily)) {
                throw assemblyError("invalid_block");
            }
        }

        family = startFamily;
        // The block at breech plus foundBarrels is the barrel at the muzzle end, so its id is the
        // one that decides the sound.
        barrelId = MianbaoCannonCompat.id(level.getBlockState(breechWorldPos.relative(breechFacing, foundBarrels)).getBlock());
        barrelCount = foundBarrels;
        initialOrientation = breechFacing;
        anchor = pos;
        // startPos is the breech position relative to the anchor; firing geometry, ejection, drops
        // and the breech block entity lookup are all relative to it.
        startPos = breechWorldPos.subtract(pos);
        // Collections from any earlier assembly are cleared so a repeated assemble on the same
        // instance does not keep stale blocks or actors.
        blocks.clear();
        presentBlockEntities.clear();
        actors.clear();
        barrelPositions.clear();
        rotaryBarrelPositions.clear();

        // Both extents start at 0, the anchor's own coordinate, so the bounds always include the
        // anchor.
        int minimumAxisCoordinate = 0;
        int maximumAxisCoordinate = 0;
        for (BlockPos worldPos : cannonPositions) {
            BlockState state = level.getBlockState(worldPos);
            CompoundTag nbt = getBlockEntityNBT(level, worldPos);
            BlockPos localPos = worldPos.subtract(pos);
            StructureTemplate.StructureBlockInfo info =
                    new StructureTemplate.StructureBlockInfo(localPos, state, nbt);
            blocks.put(localPos, info);
            int axisCoordinate = axisCoordinate(localPos, axis);
            minimumAxisCoordinate = Math.min(minimumAxisCoordinate, axisCoordinate);
            maximumAxisCoordinate = Math.max(maximumAxisCoordinate, axisCoordinate);
            if (nbt != null) {
                // The block entity is rebuilt from the saved tag so the breech inventory can be
                // read and changed while the cannon is assembled.
                BlockEntity blockEntity = BlockEntity.loadStatic(localPos, state, nbt, level.registryAccess());
                if (blockEntity != null) {
                    blockEntity.setLevel(level);
                    presentBlockEntities.put(localPos, blockEntity);
                }
            }
            // Every barrel gets a movement actor; rotary barrels are also tracked separately for
            // the spin animation.
            if (MianbaoCannonCompat.isAnyBarrel(state)) {
                BlockPos immutablePos = localPos.immutable();
                barrelPositions.add(immutablePos);
                if (MianbaoCannonCompat.isRotaryBarrel(state))
                    rotaryBarrelPositions.add(immutablePos);
                MovementContext context = new MovementContext(level, info, this);
                actors.add(MutablePair.of(info, context));
            }
        }
        // Front and back extension lengths are measured from the anchor along the axis. Example:
        // anchor at the breech facing +X with barrels at x=1 and x=2 gives max 2 and min 0, so
        // front 2 and back 0; facing -X with barrels at x=-1 and x=-2 gives front 2 and back 0
        // again.
        boolean positiveFacing = breechFacing.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        frontExtensionLength = positiveFacing ? maximumAxisCoordinate : -minimumAxisCoordinate;
        backExtensionLength = positiveFacing ? -minimumAxisCoordinate : maximumAxisCoordinate;
        bounds = createBoundsFromExtensionLengths();

        // Runs after presentBlockEntities is filled, since it reads the breech block entity stored
        // at startPos.
        takeInitialAmmunitionFromMianbaoInventory();
        return !blocks.isEmpty();
    }

    /**
     * Returns the origin first, then the blocks in the positive direction in order, then the
     * negative ones; assemble only uses the list as a set and to look up states.
     */
    private static List<BlockPos> collectLine(Level level, BlockPos origin, Direction positive) {
        List<BlockPos> positions = new ArrayList<>();
        positions.add(origin.immutable());
        collectDirection(level, origin, positive, positions);
        collectDirection(level, origin, positive.getOpposite(), positions);
        return positions;
    }

    /**
     * Walks from the block next to origin until a block with no family is found or
     * getMaxCannonLength steps have been taken, whichever comes first.
     */
    private static void collectDirection(Level level, BlockPos origin, Direction direction, List<BlockPos> output) {
        BlockPos cursor = origin.relative(direction);
        for (int remaining = getMaxCannonLength();
             remaining-- > 0 && MianbaoCannonCompat.family(level.getBlockState(cursor)) != null;
             cursor = cursor.relative(direction))
            output.add(cursor.immutable());
    }

    private static int axisCoordinate(BlockPos pos, Direction.Axis axis) {
        return switch (axis) {
            case X -> pos.getX();
            case Y -> pos.getY();
            case Z -> pos.getZ();
        };
    }

    /**
     * The reason string becomes the last part of the translation key, for example no_breech.
     */
    private static AssemblyException assemblyError(String reason) {
        return new AssemblyException(
            Component.translatable("exception.create_fire_control.mianbao_cannon." + reason));
    }

    /**
     * Copies ammunition out of the breech block entity, when it is a Container, into the
     * contraption's own storage. Slots are visited in order, so the buffer fills from the earliest
     * slots and the magazine is the first container found. Whatever is not taken is written back
     * to the same slot.
     */
    private void takeInitialAmmunitionFromMianbaoInventory() {
        Object breech = presentBlockEntities.get(startPos);
        if (breech instanceof Container container) {
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                ItemStack remainder = container.getItem(slot).copy();
                if (remainder.isEmpty())
                    continue;
                // Take at most one magazine and fill the input buffer up to its limit.
                if (magazine.isEmpty() && remainder.getItem() instanceof AutocannonAmmoContainerItem) {
                    magazine = remainder.copyWithCount(1);
                    remainder.shrink(1);
                }
                // Rounds move one at a time and only while they are rounds from the
                // createbigcannons namespace, so a non-matching stack stays whole in its slot.
                while (inputBuffer.size() < INPUT_LIMIT && isOriginalCbcAutocannonRound(remainder)
                    && !remainder.isEmpty()) {
                    inputBuffer.addLast(remainder.copyWithCount(1));
                    remainder.shrink(1);
                }
                container.setItem(slot, remainder);
            }
            container.setChanged();
        }
    }

    @Override
    public void tick(Level level, PitchOrientedContraptionEntity entity) {
        // The parent tick runs first, then the animations advance so previous values are captured
        // before any shot this tick resets them.
        super.tick(level, entity);
        tickRotaryAnimation();
        tickBarrelRecoil();
        if (firingCooldown > 0) {
            firingCooldown--;
        }
        ControlPitchContraption controller = entity.getController();
        // Power is read before the firing check so fireShot sees this tick's signal.
        refreshCannonMountFirePower(level, controller);
        if (level instanceof ServerLevel serverLevel && canBeFiredOnController(controller)) {
            fireShot(serverLevel, entity);
        }
    }

    /**
     * Reads the redstone signal arriving at the block in front of the mount's horizontal facing;
     * only a CannonMountBlockEntity whose state has that property updates controllerFirePower,
     * other controllers keep the last value.
     */
    private void refreshCannonMountFirePower(Level level, ControlPitchContraption controller) {
        if (!(controller instanceof CannonMountBlockEntity mount))
            return;
        BlockState mountState = mount.getControllerState();
        if (!mountState.hasProperty(CannonMountBlock.HORIZONTAL_FACING))
            return;
        Direction firingFace = mountState.getValue(CannonMountBlock.HORIZONTAL_FACING);
        controllerFirePower = level.getSignal(mount.getBlockPos().relative(firingFace), firingFace);
    }

    /**
     * Copies the angle into previousRotaryAngle every tick, even when not spinning, so
     * interpolation stops moving once a coast ends.
     */
    private void tickRotaryAnimation() {
        previousRotaryAngle = rotaryAngle;
        if (family != MianbaoCannonCompat.Family.ROTARY || rotaryCoastTicks <= 0)
            return;
        // Eases out quadratically across the coast. With 20 ticks left, elapsed is 1, progress
        // 0.05 and eased progress 0.0975; with 1 tick left, progress is 1 and the angle lands on
        // start plus travel, a multiple of 90 before wrapping.
        int elapsedTicks = ROTARY_COAST_TICKS - rotaryCoastTicks + 1;
        float progress = elapsedTicks / (float) ROTARY_COAST_TICKS;
        float easedProgress = 1F - (1F - progress) * (1F - progress);
        rotaryAngle = Mth.wrapDegrees(rotaryCoastStartAngle + rotaryCoastTravel * easedProgress);
        rotaryCoastTicks--;
    }

    private void tickBarrelRecoil() {
        previousBarrelRecoil = barrelRecoil;
        if (family != MianbaoCannonCompat.Family.AUTOCANNON || barrelRecoil <= 0F)
            return;
        // Starting at 0.2 the recoil goes to about 0.133, 0.067 and then 0, clamped at zero.
        barrelRecoil = Math.max(0F, barrelRecoil - AUTOCANNON_RECOIL_DISTANCE / AUTOCANNON_RECOIL_RETURN_TICKS);
    }

    @Override
    public void animate() {
        // Runs when an animation is triggered through the parent, such as from the animation
        // packet, so clients replay the same spin or recoil that fireShot starts on the server.
        super.animate();
        markShotAnimation();
    }

    /**
     * Rotary cannons start a new coast from the current angle; an autocannon family instead snaps
     * the barrel back to full recoil. Any other family shows neither.
     */
    private void markShotAnimation() {
        if (family == MianbaoCannonCompat.Family.ROTARY) {
            rotaryCoastTicks = ROTARY_COAST_TICKS;
            rotaryCoastStartAngle = rotaryAngle;
            float nominalTarget = rotaryAngle + ROTARY_COAST_NOMINAL_TRAVEL;
            // Rounds the end angle to the nearest multiple of 90. From angle 30 the nominal target
            // 660 rounds to 630, so travel is 600; from 0 the target 630 is already aligned and
            // travel is 630.
            float alignedTarget = Math.round(nominalTarget / ROTARY_ALIGNMENT_DEGREES) * ROTARY_ALIGNMENT_DEGREES;
            rotaryCoastTravel = alignedTarget - rotaryAngle;
        } else if (family == MianbaoCannonCompat.Family.AUTOCANNON) {
            barrelRecoil = AUTOCANNON_RECOIL_DISTANCE;
        }
    }

    /**
     * Uses rotational interpolation so a wrap from 179 to -179 degrees moves by 2 degrees rather
     * than 358.
     */
    public float getRotaryAngle(float partialTicks) {
        return Mth.rotLerp(partialTicks, previousRotaryAngle, rotaryAngle);
    }

    /**
     * Returns 0 for families other than the autocannon family, since only that family sets barrel
     * recoil.
     */
    public float getBarrelRecoil(float partialTicks) {
        if (family != MianbaoCannonCompat.Family.AUTOCANNON)
            return 0F;
        return Mth.lerp(partialTicks, previousBarrelRecoil, barrelRecoil);
    }

    public boolean isBarrelPosition(BlockPos localPos) {
        return barrelPositions.contains(localPos);
    }

    public boolean isRotaryBarrelPosition(BlockPos localPos) {
        return rotaryBarrelPositions.contains(localPos);
    }

    public boolean hasRotaryBarrels() {
        return !rotaryBarrelPositions.isEmpty();
    }

    public boolean hasAnimatedBarrels() {
        return !barrelPositions.isEmpty();
    }

    /**
     * Fires one round if the contraption is assembled, powered when power is required, off
     * cooldown and holding a valid round. The round is taken from storage before it is checked,
     * and the cooldown and animation start only after the check passes. The projectile, spent
     * casing, recoil, animation packet, particles, sounds and chunk loading then follow in that
     * order.
     */
    public void fireShot(ServerLevel level, PitchOrientedContraptionEntity entity) {
        if (family == null || barrelId == null || initialOrientation == null || startPos == null)
            return;
        // Power is required only in the same case in which tick fires automatically; otherwise the
        // call fires without checking controllerFirePower.
        if (canBeFiredOnController(entity.getController()) && controllerFirePower <= 0)
            return;
        if (firingCooldown > 0)
            return;

        ItemStack foundProjectile = extractNextInput();
        if (!(foundProjectile.getItem() instanceof AutocannonAmmoItem round)
            || !isOriginalCbcAutocannonRound(foundProjectile))
            return;
        firingCooldown = family.shotIntervalTicks();
        markShotAnimation();

        // All points are block centres in contraption space turned into world space, so forward is
        // a unit vector along the breech's facing as the cannon is currently rotated.
        Vec3 breechCenter = entity.toGlobalVector(Vec3.atCenterOf(startPos), 0F);
        Vec3 forwardPoint = entity.toGlobalVector(Vec3.atCenterOf(startPos.relative(initialOrientation)), 0F);
        Vec3 forward = forwardPoint.subtract(breechCenter).normalize();
        Vec3 structureCenter = entity.toGlobalVector(Vec3.atCenterOf(BlockPos.ZERO), 0F);
        // The centre of the block just beyond the muzzle, pulled back half a block, is the front
        // face of the muzzle barrel. Example: with 2 barrels the block three steps from the breech
        // is used and the projectile spawns at the front face of the second barrel.
        Vec3 outsideMuzzleCenter = entity.toGlobalVector(Vec3.atCenterOf(startPos.relative(initialOrientation, barrelCount + 1)), 0F);
        Vec3 spawnPos = outsideMuzzleCenter.subtract(forward.scale(0.5D));
        ejectSpentItem(level, entity, round.getSpentItem(foundProjectile), structureCenter);

        // Spread and recoil come from the gas model while speed comes from the simpler per-barrel
        // rule; both depend only on barrelCount.
        NethersteelShot ballistics = calculateNethersteelShot(barrelCount);
        float projectileVelocity = calculateRotaryNethersteelVelocity(barrelCount);
        AutocannonProjectilePropertiesComponent roundProperties =
            round.getAutocannonProperties(foundProjectile);
        boolean tracer = CBCConfigs.server().munitions.allAutocannonProjectilesAreTracers.get()
            || round.isTracer(foundProjectile);
        // The round supplies its own projectile entity.
        AbstractAutocannonProjectile projectile = round.getAutocannonProjectile(foundProjectile, level);
        if (projectile != null) {
            projectile.setPos(spawnPos);
            // Charge power is the number of barrels.
            projectile.setChargePower(barrelCount);
            projectile.setTracer(tracer);
            projectile.setLifetime(ROTARY_NETHERSTEEL_PROJECTILE_LIFETIME);
            projectile.shoot(forward.x, forward.y, forward.z, projectileVelocity, ballistics.spread());
            // The projectile does not hit this contraption, or the cannon carriage it rides on,
            // for one tick.
            projectile.addUntouchableEntity(entity, 1);
            Entity vehicle = entity.getVehicle();
            if (vehicle != null && CBCEntityTypes.CANNON_CARRIAGE.is(vehicle))
                projectile.addUntouchableEntity(vehicle, 1);
            level.addFreshEntity(projectile);
            // Setting the previous rotations to the current ones keeps the first rendered frame
            // from turning in from a zero rotation.
            projectile.xRotO = projectile.getXRot();
            projectile.yRotO = projectile.getYRot();
        }

        // Recoil is the barrel model's value plus any extra from the round's properties, scaled by
        // the server config, and pushed on the controller opposite to the firing direction at the
        // structure centre.
        float recoilMagnitude = ballistics.recoil();
        if (roundProperties != null)
            recoilMagnitude += roundProperties.addedRecoil();
        recoilMagnitude *= CBCConfigs.server().cannons.autocannonRecoilScale.getF();
        ControlPitchContraption controller = entity.getController();
        if (controller != null)
            controller.onRecoil(forward.scale(-recoilMagnitude), structureCenter, entity);
        NetworkPlatform.sendToClientTracking(ClientboundAnimateCannonContraptionPacket.entity(entity), entity);
        sendMuzzleParticles(level, entity, spawnPos, forward);
        playMianbaoFiringSounds(level, spawnPos);
        queueProjectileChunkload(level, projectile);
    }

    /**
     * Returns one round, taking the head of the buffer first, then polling the magazine. Returns
     * empty when both are empty, the magazine holds no ammunition, or either of its main and
     * tracer stacks holds a round outside the createbigcannons namespace.
     */
    private ItemStack extractNextInput() {
        if (!inputBuffer.isEmpty())
            return inputBuffer.removeFirst();
        if (magazine.isEmpty() || AutocannonAmmoContainerItem.getTotalAmmoCount(magazine) <= 0)
            return ItemStack.EMPTY;
        // Refuse magazines holding rounds from outside Create Big Cannons.
        ItemStack mainAmmo = AutocannonAmmoContainerItem.getMainAmmoStack(magazine);
        ItemStack tracerAmmo = AutocannonAmmoContainerItem.getTracerAmmoStack(magazine);
        if (!mainAmmo.isEmpty() && !isOriginalCbcAutocannonRound(mainAmmo)
            || !tracerAmmo.isEmpty() && !isOriginalCbcAutocannonRound(tracerAmmo))
            return ItemStack.EMPTY;
        return AutocannonAmmoContainerItem.pollItemFromContainer(magazine);
    }

    /**
     * A round qualifies when it is an autocannon ammo item whose registry namespace is
     * createbigcannons.
     */
    private static boolean isOriginalCbcAutocannonRound(ItemStack stack) {
        return stack.getItem() instanceof AutocannonAmmoItem
            && "createbigcannons".equals(BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace());
    }

    /**
     * A container qualifies when its main and tracer stacks are each either empty or a qualifying
     * round, so an empty container qualifies.
     */
    private static boolean isOriginalCbcAmmoContainer(ItemStack stack) {
        if (!(stack.getItem() instanceof AutocannonAmmoContainerItem))
            return false;
        ItemStack mainAmmo = AutocannonAmmoContainerItem.getMainAmmoStack(stack);
        ItemStack tracerAmmo = AutocannonAmmoContainerItem.getTracerAmmoStack(stack);
        return (mainAmmo.isEmpty() || isOriginalCbcAutocannonRound(mainAmmo))
            && (tracerAmmo.isEmpty() || isOriginalCbcAutocannonRound(tracerAmmo));
    }

    /**
     * Drops the spent casing at the block behind the breech, moving at 0.5 blocks per tick
     * directly away from the structure centre, with a 20 tick pickup delay.
     */
    private void ejectSpentItem(ServerLevel level, PitchOrientedContraptionEntity entity, ItemStack spent,
                                Vec3 structureCenter) {
        if (spent.isEmpty())
            return;
        Vec3 ejectPos = entity.toGlobalVector(Vec3.atCenterOf(startPos.relative(initialOrientation.getOpposite())), 0F);
        ItemEntity itemEntity = new ItemEntity(level, ejectPos.x, ejectPos.y, ejectPos.z, spent);
        itemEntity.setDeltaMovement(ejectPos.subtract(structureCenter).normalize().scale(0.5D));
        itemEntity.setPickUpDelay(20);
        level.addFreshEntity(itemEntity);
    }

    /**
     * Sends one plume particle to each player except the one controlling the entity. With a count
     * of 0 the velocity values act as the particle's motion, here 1.25 times the firing direction
     * after the position and direction are transformed by the compatibility transformers.
     */
    private void sendMuzzleParticles(ServerLevel level, PitchOrientedContraptionEntity entity, Vec3 spawnPos, Vec3 forward) {
        Vec3 particlePos = CBCCompatTransformers.transformVec3(level, spawnPos, this.entity.position());
        Vec3 rawParticleVelocity = forward.scale(1.25D);
        for (ServerPlayer player : level.players()) {
            if (entity.getControllingPassenger() == player)
                continue;
            Vec3 particleVelocity = CBCCompatTransformers.transformLocationNormal(
                level, this.entity.blockPosition(), rawParticleVelocity);
            level.sendParticles(player, new AutocannonPlumeParticleData(1F), true,
                particlePos.x, particlePos.y, particlePos.z, 0,
                particleVelocity.x, particleVelocity.y, particleVelocity.z, 1D);
        }
    }

    /**
     * Plays a main and a far sound at the muzzle: the machine gun pair when the muzzle barrel is
     * the rotary gun barrel, the autocannon pair otherwise.
     */
    private void playMianbaoFiringSounds(ServerLevel level, Vec3 position) {
        boolean machineGun = MianbaoCannonCompat.ROTARY_GUN_BARREL.equals(barrelId);
        SoundEvent mainSound = machineGun
            ? ModSounds.MIANBAO_MACHINE_GUN_FIRE_HALF.get()
            : ModSounds.MIANBAO_AUTOCANNON_FIRE_HALF.get();
        SoundEvent farSound = machineGun
            ? ModSounds.MIANBAO_MACHINE_GUN_FIRE_FAR_HALF.get()
            : ModSounds.MIANBAO_AUTOCANNON_FIRE_FAR_HALF.get();

        BlockPos soundPos = BlockPos.containing(position);
        playSound(level, soundPos, mainSound);
        playSound(level, soundPos, farSound);
    }

    private static void playSound(ServerLevel level, BlockPos pos, SoundEvent sound) {
        // Pitch is random between 0.7 and 1.0 for each sound, so the two sounds of one shot can
        // differ in pitch.
        float pitch = 0.7F + level.getRandom().nextFloat() * 0.3F;
        level.playSound(null, pos, sound, SoundSource.NEUTRAL, 1F, pitch);
    }

    /**
     * Only queues forced loading when a projectile was created and the server config allows
     * projectiles to load chunks; the position is transformed before the chunk is picked.
     */
    private static void queueProjectileChunkload(ServerLevel level, @Nullable AbstractAutocannonProjectile projectile) {
        if (projectile == null || !CBCConfigs.server().munitions.projectilesCanChunkload.get())
            return;
        BlockPos transformed = CBCCompatTransformers.transformBlockPos(level, BlockPos.containing(projectile.position()));
        ChunkPos chunkPos = new ChunkPos(transformed);
        RitchiesProjectileLib.queueForceLoad(level, chunkPos.x, chunkPos.z);
    }

    /**
     * Steps through the barrels, each burning gas and adding drag from the current speed. Example
     * for 2 barrels: the first gives speed 3, gas 1.15, drag 0.72, spread 1.35, recoil 3.8625; the
     * second gives speed 3.43, gas 0.8, drag about 1.661, spread 0.6075, recoil 4.4625, for a
     * final speed of about 3.289.
     */
    private static NethersteelShot calculateNethersteelShot(int barrels) {
        float gas = NETHERSTEEL_INITIAL_GAS;
        float drag = 0F;
        float accumulatedVelocity = 0F;
        float spread = NETHERSTEEL_BASE_SPREAD;
        float recoil = NETHERSTEEL_BASE_RECOIL;

        for (int i = 0; i < barrels; i++) {
            float currentVelocity = Math.max(0F, accumulatedVelocity + NETHERSTEEL_BASE_SPEED - drag);
            gas -= NETHERSTEEL_GAS_LOSS_PER_BARREL;
            drag += NETHERSTEEL_DRAG_FACTOR * currentVelocity * currentVelocity;
            spread *= NETHERSTEEL_SPREAD_MULTIPLIER;
            // Gas below zero adds nothing. With 1.5 gas and 0.35 lost per barrel, the fifth barrel
            // and later ones leave no positive gas, so recoil stops growing after four barrels.
            recoil += Math.max(0F, gas) * NETHERSTEEL_RECOIL_PER_REMAINING_GAS;
            accumulatedVelocity += Math.max(0F, gas);
        }

        float velocity = Math.max(0F, accumulatedVelocity + NETHERSTEEL_BASE_SPEED - drag);
        return new NethersteelShot(velocity, spread, recoil);
    }

    /**
     * Clamps the barrel count to 0 to 4. Example: 2 barrels give 3 + 1.5 × 2 = 6; any count of 4
     * or more gives 9.
     */
    private static float calculateRotaryNethersteelVelocity(int barrels) {
        int speedIncreases = Mth.clamp(barrels, 0, ROTARY_NETHERSTEEL_MAX_SPEED_INCREASES);
        return ROTARY_NETHERSTEEL_BASE_SPEED + ROTARY_NETHERSTEEL_SPEED_PER_BARREL * speedIncreases;
    }

    /**
     * Stores the clamped redstone strength; togglePower with a positive strength also clears the
     * cooldown.
     */
    public void onRedstoneUpdate(ServerLevel level, PitchOrientedContraptionEntity entity,
                                 boolean togglePower, int firePower, ControlPitchContraption controller) {
        controllerFirePower = Mth.clamp(firePower, 0, 15);
        // Powering up clears the cooldown so the next shot can fire immediately.
        if (togglePower && controllerFirePower > 0)
            firingCooldown = 0;
    }

    /**
     * True when there is no entity yet or when the entity is not riding this controller.
     */
    public boolean canBeFiredOnController(ControlPitchContraption control) {
        return entity == null || entity.getVehicle() != control;
    }

    /**
     * Stress weight grows with block count: a breech with two barrels weighs 3 × 6 = 18.
     */
    public float getWeightForStress() {
        return blocks.size() * NETHERSTEEL_WEIGHT_PER_BLOCK;
    }

    public Vec3 getInteractionVec(PitchOrientedContraptionEntity entity) {
        return entity.toGlobalVector(Vec3.atCenterOf(startPos), 0F);
    }

    public ICannonContraptionType getCannonType() {
        return CBCCannonContraptionTypes.AUTOCANNON;
    }

    public ContraptionType getType() {
        return ModContraptionTypes.MIANBAO_AUTOCANNON.get();
    }

    /**
     * Always targets slot 1 of the breech handler, which takes rounds into the input buffer.
     */
    public ItemStack insertItemIntoCannon(ItemStack stack, boolean simulate) {
        return itemStorage.insertItem(1, stack, simulate);
    }

    /**
     * Targets slot 0, whose extractItem returns empty in every case.
     */
    public ItemStack extractItemFromCannon(boolean simulate) {
        return itemStorage.extractItem(0, 1, simulate);
    }

    public IItemHandler getItemStorage() {
        return itemStorage;
    }

    /**
     * Reports the round that would fire next without consuming it: the head of the buffer, or a
     * round polled from a copy of the magazine so the loaded magazine keeps its contents. A
     * magazine whose next round is outside the createbigcannons namespace reports empty.
     */
    public ItemStack stabilizedTurret$getBallisticAmmunition() {
        if (!inputBuffer.isEmpty())
            return inputBuffer.peekFirst().copyWithCount(1);
        if (magazine.isEmpty())
            return ItemStack.EMPTY;
        ItemStack probe = magazine.copy();
        ItemStack next = AutocannonAmmoContainerItem.pollItemFromContainer(probe);
        return isOriginalCbcAutocannonRound(next) ? next : ItemStack.EMPTY;
    }

    public float stabilizedTurret$getBallisticBaseSpeed() {
        return NETHERSTEEL_BASE_SPEED;
    }

    public float stabilizedTurret$getBallisticSpeedIncreasePerBarrel() {
        return ROTARY_NETHERSTEEL_SPEED_PER_BARREL;
    }

    public int stabilizedTurret$getBallisticMaxSpeedIncreases() {
        return ROTARY_NETHERSTEEL_MAX_SPEED_INCREASES;
    }

    public int stabilizedTurret$getBallisticProjectileLifetime() {
        return ROTARY_NETHERSTEEL_PROJECTILE_LIFETIME;
    }

    /**
     * Base recoil from the barrel model only, before the round's added recoil and the config scale
     * applied in fireShot.
     */
    public float stabilizedTurret$getBallisticBaseRecoil() {
        return calculateNethersteelShot(barrelCount).recoil();
    }

    public String stabilizedTurret$getBallisticMaterialName() {
        return "create_fire_control:mianbao_nethersteel_autocannon";
    }

    /**
     * On the client this only reports whether the interaction would be handled, meaning the player
     * holds a qualifying magazine or has an empty hand. On the server it inserts a held magazine,
     * swaps it with a loaded one, or hands the loaded one to an empty hand.
     */
    public boolean interactWithMagazine(Player player, InteractionHand hand, Level level, PitchOrientedContraptionEntity entity) {
        ItemStack held = player.getItemInHand(hand);
        boolean inserting = isOriginalCbcAmmoContainer(held);
        if (level.isClientSide) {
            return inserting || held.isEmpty();
        }
        boolean removing = held.isEmpty() && !magazine.isEmpty();
        if (!inserting && !removing)
            return false;
        // The old magazine is cleared before insertion so the held one can take its place in the
        // same call.
        ItemStack oldMagazine = magazine;
        if (!oldMagazine.isEmpty())
            magazine = ItemStack.EMPTY;
        if (inserting && magazine.isEmpty()) {
            magazine = held.copyWithCount(1);
            player.setItemInHand(hand, ItemStack.EMPTY);
        }
        // An empty hand receives the old magazine directly; in a swap the old one goes to the
        // inventory, or is dropped at the breech centre if the inventory is full.
        if (removing) {
            player.setItemInHand(hand, oldMagazine);
        } else if (!oldMagazine.isEmpty() && !player.addItem(oldMagazine)) {
            Vec3 dropPos = entity.toGlobalVector(Vec3.atCenterOf(startPos), 0F);
            level.addFreshEntity(new ItemEntity(level, dropPos.x, dropPos.y, dropPos.z, oldMagazine));
        }
        return true;
    }

    @Override
    public void addBlocksToWorld(Level level, StructureTransform transform) {
        if (disassembled)
            return;
        List<ItemStack> overflow = returnAmmunitionToMianbaoInventory();
        // Write the breech inventory back into the stored block data before the blocks are placed.
        syncBreechBlockEntityNbt(level.registryAccess());
        BlockPos dropPos = transform.apply(startPos);
        super.addBlocksToWorld(level, transform);
        // Ammunition that did not fit back into the breech inventory is dropped as items.
        for (ItemStack stack : overflow)
            if (!stack.isEmpty())
                level.addFreshEntity(new ItemEntity(level, dropPos.getX() + 0.5D,
                    dropPos.getY() + 0.5D, dropPos.getZ() + 0.5D, stack));
    }

    /**
     * Empties both the buffer and the magazine in every case. With a breech Container, buffered
     * rounds go in first, then the magazine, and only leftovers are returned; without one, all
     * ammunition is returned to be dropped.
     */
    private List<ItemStack> returnAmmunitionToMianbaoInventory() {
        List<ItemStack> overflow = new ArrayList<>();
        Object breech = presentBlockEntities.get(startPos);
        if (breech instanceof Container container) {
            while (!inputBuffer.isEmpty()) {
                ItemStack remainder = insertIntoContainer(container, inputBuffer.removeFirst());
                if (!remainder.isEmpty())
                    overflow.add(remainder);
            }
            if (!magazine.isEmpty()) {
                ItemStack remainder = insertIntoContainer(container, magazine);
                if (!remainder.isEmpty())
                    overflow.add(remainder);
                magazine = ItemStack.EMPTY;
            }
            container.setChanged();
            return overflow;
        }
        overflow.addAll(inputBuffer);
        inputBuffer.clear();
        if (!magazine.isEmpty()) {
            overflow.add(magazine);
            magazine = ItemStack.EMPTY;
        }
        return overflow;
    }

    /**
     * Works on a copy of input and fills slots in order, placing into empty slots and topping up
     * stacks of the same item and components, each limited by the smaller of the container and
     * item stack limits. Returns what could not be placed, empty when all fit.
     */
    private static ItemStack insertIntoContainer(Container container, ItemStack input) {
        ItemStack remainder = input.copy();
        for (int slot = 0; slot < container.getContainerSize() && !remainder.isEmpty(); slot++) {
            ItemStack existing = container.getItem(slot);
            if (existing.isEmpty()) {
                int moved = Math.min(remainder.getCount(),
                    Math.min(container.getMaxStackSize(), remainder.getMaxStackSize()));
                container.setItem(slot, remainder.copyWithCount(moved));
                remainder.shrink(moved);
            } else if (ItemStack.isSameItemSameComponents(existing, remainder)) {
                int room = Math.min(container.getMaxStackSize(), existing.getMaxStackSize()) - existing.getCount();
                if (room > 0) {
                    int moved = Math.min(room, remainder.getCount());
                    existing.grow(moved);
                    container.setItem(slot, existing);
                    remainder.shrink(moved);
                }
            }
        }
        return remainder;
    }

    /**
     * Replaces the stored tag for the breech with a fresh save of its block entity. The x, y and z
     * entries are removed so the tag does not carry the breech's position in the world.
     */
    private void syncBreechBlockEntityNbt(HolderLookup.Provider registries) {
        BlockEntity breech = presentBlockEntities.get(startPos);
        StructureTemplate.StructureBlockInfo oldInfo = blocks.get(startPos);
        if (breech == null || oldInfo == null)
            return;
        CompoundTag nbt = breech.saveWithFullMetadata(registries);
        nbt.remove("x");
        nbt.remove("y");
        nbt.remove("z");
        blocks.put(startPos, new StructureTemplate.StructureBlockInfo(startPos, oldInfo.state(), nbt));
    }

    @Override
    public CompoundTag writeNBT(HolderLookup.Provider registries, boolean spawnPacket) {
        // Extends the parent tag with the cannon settings, timers, animation state, buffered
        // rounds and magazine; the barrel position sets are not written.
        CompoundTag tag = super.writeNBT(registries, spawnPacket);
        if (family != null)
            tag.putString("MianbaoFamily", family.name());
        if (barrelId != null)
            tag.putString("MianbaoBarrel", barrelId.toString());
        tag.putInt("MianbaoBarrelCount", barrelCount);
        tag.putInt("MianbaoCooldown", firingCooldown);
        tag.putInt("MianbaoControllerPower", controllerFirePower);
        tag.putFloat("MianbaoRotaryAngle", rotaryAngle);
        tag.putFloat("MianbaoPreviousRotaryAngle", previousRotaryAngle);
        tag.putInt("MianbaoRotaryCoast", rotaryCoastTicks);
        tag.putFloat("MianbaoRotaryCoastStart", rotaryCoastStartAngle);
        tag.putFloat("MianbaoRotaryCoastTravel", rotaryCoastTravel);
        tag.putFloat("MianbaoBarrelRecoil", barrelRecoil);
        tag.putFloat("MianbaoPreviousBarrelRecoil", previousBarrelRecoil);
        net.minecraft.nbt.ListTag input = new net.minecraft.nbt.ListTag();
        for (ItemStack stack : inputBuffer)
            input.add(stack.saveOptional(registries));
        tag.put("MianbaoInput", input);
        if (!magazine.isEmpty())
            tag.put("MianbaoMagazine", magazine.save(registries));
        return tag;
    }

    @Override
    public void readNBT(Level level, CompoundTag tag, boolean clientData) {
        super.readNBT(level, tag, clientData);
        try {
            family = tag.contains("MianbaoFamily")
                ? MianbaoCannonCompat.Family.valueOf(tag.getString("MianbaoFamily")) : null;
        } catch (IllegalArgumentException ignored) {
            family = null;
        }
        barrelId = tag.contains("MianbaoBarrel") ? ResourceLocation.tryParse(tag.getString("MianbaoBarrel")) : null;
        barrelCount = tag.getInt("MianbaoBarrelCount");
        firingCooldown = tag.getInt("MianbaoCooldown");
        controllerFirePower = tag.getInt("MianbaoControllerPower");
        rotaryAngle = tag.getFloat("MianbaoRotaryAngle");
        previousRotaryAngle = tag.getFloat("MianbaoPreviousRotaryAngle");
        rotaryCoastTicks = tag.getInt("MianbaoRotaryCoast");
        rotaryCoastStartAngle = tag.getFloat("MianbaoRotaryCoastStart");
        rotaryCoastTravel = tag.getFloat("MianbaoRotaryCoastTravel");
        barrelRecoil = tag.getFloat("MianbaoBarrelRecoil");
        previousBarrelRecoil = tag.getFloat("MianbaoPreviousBarrelRecoil");
        inputBuffer.clear();
        // 10 is the compound tag type; empty stacks are skipped so the buffer holds only real
        // rounds.
        net.minecraft.nbt.ListTag input = tag.getList("MianbaoInput", 10);
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = ItemStack.parseOptional(level.registryAccess(), input.getCompound(i));
            if (!stack.isEmpty())
                inputBuffer.addLast(stack);
        }
        magazine = tag.contains("MianbaoMagazine")
            ? ItemStack.parseOptional(level.registryAccess(), tag.getCompound("MianbaoMagazine")) : ItemStack.EMPTY;
        rebuildBarrelPositions(level);
    }

    /**
     * Recomputes both barrel sets from the stored blocks and adds a movement actor for any barrel
     * without one, using positions to avoid duplicates. Rotary membership is tested separately
     * from the barrel check.
     */
    private void rebuildBarrelPositions(Level level) {
        barrelPositions.clear();
        rotaryBarrelPositions.clear();
        Set<BlockPos> actorPositions = new HashSet<>();
        for (MutablePair<StructureTemplate.StructureBlockInfo, MovementContext> actor : actors)
            actorPositions.add(actor.getLeft().pos());
        for (StructureTemplate.StructureBlockInfo info : blocks.values()) {
            if (MianbaoCannonCompat.isAnyBarrel(info.state())) {
                BlockPos barrelPos = info.pos().immutable();
                barrelPositions.add(barrelPos);
                // Register a movement actor for any barrel that does not have one yet.
                if (actorPositions.add(barrelPos))
                    actors.add(MutablePair.of(info, new MovementContext(level, info, this)));
            }
            if (MianbaoCannonCompat.isRotaryBarrel(info.state()))
                rotaryBarrelPositions.add(info.pos().immutable());
        }
    }

    private record NethersteelShot(float velocity, float spread, float recoil) {
    }

    /**
     * Exposes two slots: slot 0 never yields items and slot 1 feeds single rounds into the input
     * buffer. Each slot reports a limit of 1 even though the buffer holds up to INPUT_LIMIT
     * rounds.
     */
    private final class BreechItemHandler implements IItemHandler {
        @Override public int getSlots() {
            return 2;
        }

        @Override public ItemStack getStackInSlot(int slot) {
            // The input slot reports a stack only once the input buffer is full.
            if (slot == 1 && inputBuffer.size() >= INPUT_LIMIT && !inputBuffer.isEmpty())
                return inputBuffer.peekLast();
            return ItemStack.EMPTY;
        }

        /**
         * Accepts as many qualifying rounds as the buffer has room for and returns the rest.
         * Example: with 3 buffered and a stack of 4 offered, 2 are accepted and a stack of 2 is
         * returned; with simulate nothing is added.
         */
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (slot != 1 || stack.isEmpty() || !isOriginalCbcAutocannonRound(stack)
                || inputBuffer.size() >= INPUT_LIMIT)
                return stack;
            int accepted = Math.min(INPUT_LIMIT - inputBuffer.size(), stack.getCount());
            if (!simulate) {
                for (int i = 0; i < accepted; i++)
                    inputBuffer.addLast(stack.copyWithCount(1));
            }
            return accepted == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - accepted);
        }

        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return ItemStack.EMPTY;
        }

        @Override public int getSlotLimit(int slot) {
            return 1;
        }

        @Override public boolean isItemValid(int slot, ItemStack stack) {
            return slot == 1 && isOriginalCbcAutocannonRound(stack);
        }
    }
}
