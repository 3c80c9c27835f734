/*
 * Lets players mount, remove and adjust heavy machine guns on the left and right sides of a
 * mounted cannon contraption, and fires those guns on the server. handleInteraction picks an
 * action from the held item and sneak state, changes the carrier's per-side Attachment, then sends
 * both sides to tracking players, where applyClientSync writes them back. Firing enters through
 * tickFromCannonMount or tickFireControl, both of which reach tickFire; it rate-limits each entity
 * through a weakly keyed FireState map and calls fireOne for each occupied side. Gun position and
 * aim come from the cannon's initial orientation, the side's lateral direction and the
 * attachment's spacing.
 */
package com.ralnevan.stabilizedturret.compat.mianbao;

import com.ralnevan.stabilizedturret.compat.mianbao.MountedHeavyMachineGunCarrier.Attachment;
import com.ralnevan.stabilizedturret.compat.mianbao.MountedHeavyMachineGunCarrier.Side;
import com.ralnevan.stabilizedturret.content.controller.ControllerTracker;
import com.ralnevan.stabilizedturret.network.MountedHeavyMachineGunSyncPayload;
import com.simibubi.create.AllItems;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

import rbasamoyai.createbigcannons.CBCCompatTransformers;
import rbasamoyai.createbigcannons.cannon_control.ControlPitchContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

/** Mianbao heavy-machine-gun attachments on Create: Big Cannons mounted cannons. */
public final class MountedHeavyMachineGunCompat {
    /**
     * Used both as the item id the player must hold and as the block whose state is handed to the
     * gunfire call.
     */
    public static final ResourceLocation HEAVY_MACHINE_GUN = id("heavymachinegun");
    /**
     * Weak keys let entries for discarded entities be collected without explicit removal, and the
     * synchronized wrapper serializes access to the map.
     */
    private static final Map<PitchOrientedContraptionEntity, FireState> FIRE_STATES =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Returns true when the click was handled. On the client it returns true for any click the
     * server would act on, without changing state; the server applies the change and syncs it
     * back.
     */
    public static boolean handleInteraction(PitchOrientedContraptionEntity entity, Player player,
                                            BlockPos localPos, Direction clickedFace,
                                            InteractionHand hand) {
        // The contraption must be both a mounted cannon, which supplies the orientation, and a
        // carrier, which holds the attachments.
        if (!(entity.getContraption() instanceof AbstractMountedCannonContraption cannon)
                || !(cannon instanceof MountedHeavyMachineGunCarrier carrier)) {
            return false;
        }
        ItemStack held = player.getItemInHand(hand);
        // Removal needs an empty hand while sneaking; removalSide decides which side, and an
        // ambiguous or empty target falls through as unhandled.
        if (held.isEmpty() && player.isShiftKeyDown()) {
            Side side = removalSide(cannon, carrier, localPos, clickedFace);
            if (side == null) {
                return false;
            }
            if (player.level().isClientSide) {
                return true;
            }
            carrier.createFireControl$setMountedHeavyMachineGun(side, null);
            // Creative players get nothing back; otherwise the gun goes to the inventory, or is
            // dropped at the player if the inventory is full.
            if (!player.getAbilities().instabuild) {
                ItemStack drop = new ItemStack(
                        BuiltInRegistries.ITEM.get(HEAVY_MACHINE_GUN));
                if (!player.getInventory().add(drop)) {
                    player.drop(drop, false);
                }
            }
            sync(entity, carrier);
            player.displayClientMessage(Component.translatable(
                    "message.create_fire_control.mounted_hmg.removed"), true);
            return true;
        }
        if (isHeavyMachineGun(held)) {
            // Only a click on a face pointing to the cannon's left or right installs, and the
            // clicked block becomes the attachment's anchor.
            Side side = sideFor(cannon, clickedFace);
            if (side == null) {
                return false;
            }
            if (player.level().isClientSide) {
                return true;
            }
            // An occupied side keeps its gun and the held item is not consumed, but the click
            // still counts as handled.
            if (carrier.createFireControl$getMountedHeavyMachineGun(side) != null) {
                player.displayClientMessage(Component.translatable(
                        "message.create_fire_control.mounted_hmg.side_occupied"), true);
                return true;
            }
            // New mounts always start at spacing zero.
            carrier.createFireControl$setMountedHeavyMachineGun(side,
                    new MountedHeavyMachineGunCarrier.Attachment(localPos, 0));
            if (!player.getAbilities().instabuild) {
                held.shrink(1);
            }
            sync(entity, carrier);
            player.displayClientMessage(Component.translatable(
                    "message.create_fire_control.mounted_hmg.installed"), true);
            return true;
        }
        // A wrench does nothing, and falls through, unless at least one gun is mounted.
        if (AllItems.WRENCH.isIn(held) && carrier.createFireControl$hasMountedHeavyMachineGun()) {
            if (player.level().isClientSide) {
                return true;
            }
            // Sneaking moves guns outward by one pixel, otherwise inward. Example: spacing 0 with
            // a plain wrench click becomes -1, while spacing 0 with a sneak click clamps back to
            // 0, so nothing changes and no sync or message follows.
            int delta = player.isShiftKeyDown() ? 1 : -1;
            boolean changed = false;
            for (Side side : Side.values()) {
                MountedHeavyMachineGunCarrier.Attachment attachment =
                        carrier.createFireControl$getMountedHeavyMachineGun(side);
                if (attachment == null) {
                    continue;
                }
                // Both occupied sides shift by the same delta and are clamped to the range -16..0
                // independently.
                int spacing = Mth.clamp(
                        attachment.spacingPixels() + delta, -16, 0);
                if (spacing != attachment.spacingPixels()) {
                    carrier.createFireControl$setMountedHeavyMachineGun(side,
                            attachment.withSpacing(spacing));
                    changed = true;
                }
            }
            if (changed) {
                sync(entity, carrier);
                // Reports the spacing of the first occupied side in Side.values() order.
                int spacing = currentSpacing(carrier);
                player.displayClientMessage(Component.translatable(
                        "message.create_fire_control.mounted_hmg.spacing", spacing), true);
            }
            return true;
        }
        return false;
    }

    /**
     * The trigger is the cannon controller block's fire_powered property.
     */
    public static void tickFromCannonMount(PitchOrientedContraptionEntity entity) {
        tickFromCannonMount(entity, isBaseActivated(entity));
    }

    /**
     * Drives the mounted guns only when no Fire Control controller owns the vehicle.
     */
    public static void tickFromCannonMount(@Nullable PitchOrientedContraptionEntity entity,
                                           boolean trigger) {
        if (entity == null) {
            return;
        }
        // Client-side calls, entities without guns, and entities claimed by a Fire Control
        // controller do nothing here, so the controller path is the only driver for bound
        // vehicles.
        if (entity.level() instanceof ServerLevel level
                && hasAttachments(entity)
                && !ControllerTracker.isMountedMachineGunFireControlBound(entity)) {
            tickFire(level, entity, trigger);
        }
    }

    /**
     * Server-side Fire Control entry; drives the mounted guns regardless of
     * controller binding.
     */
    public static void tickFireControl(PitchOrientedContraptionEntity entity, boolean trigger) {
        if (entity.level() instanceof ServerLevel level && hasAttachments(entity)) {
            tickFire(level, entity, trigger);
        }
    }

    /**
     * Returns false for null and for contraptions that are not carriers.
     */
    public static boolean hasAttachments(@Nullable Entity entity) {
        return entity instanceof PitchOrientedContraptionEntity cannonEntity
                && cannonEntity.getContraption() instanceof MountedHeavyMachineGunCarrier carrier
                && carrier.createFireControl$hasMountedHeavyMachineGun();
    }

    /**
     * Overwrites both sides at once, so a null argument clears that side; contraptions that are
     * not carriers are ignored.
     */
    public static void applyClientSync(PitchOrientedContraptionEntity entity,
                                       @Nullable Attachment left,
                                       @Nullable Attachment right) {
        if (entity.getContraption() instanceof MountedHeavyMachineGunCarrier carrier) {
            carrier.createFireControl$setMountedHeavyMachineGun(Side.LEFT, left);
            carrier.createFireControl$setMountedHeavyMachineGun(Side.RIGHT, right);
        }
    }

    /**
     * Left is counter-clockwise of forward and right is clockwise; for example, forward NORTH
     * gives WEST on the left and EAST on the right. A missing or vertical orientation gives null,
     * so such cannons have no lateral side.
     */
    @Nullable
    public static Direction lateralDirection(AbstractMountedCannonContraption cannon, Side side) {
        Direction forward = cannon.initialOrientation();
        if (forward == null || !forward.getAxis().isHorizontal()) {
            return null;
        }
        return side == Side.LEFT ? forward.getCounterClockWise() : forward.getClockWise();
    }

    /**
     * The gun center sits one block out from the anchor's center, pulled inward by spacing/16.
     * Spacing -8 gives 0.5 blocks, and -16 puts it at the anchor's center, which is also the
     * result when there is no lateral direction.
     */
    public static Vec3 localGunCenter(AbstractMountedCannonContraption cannon, Side side,
                                       Attachment attachment) {
        Direction lateral = lateralDirection(cannon, side);
        if (lateral == null) {
            return Vec3.atCenterOf(attachment.anchor());
        }
        double distance = 1.0 + attachment.spacingPixels() / 16.0;
        return Vec3.atCenterOf(attachment.anchor()).add(
                lateral.getStepX() * distance,
                lateral.getStepY() * distance,
                lateral.getStepZ() * distance);
    }

    private static void tickFire(ServerLevel level, PitchOrientedContraptionEntity entity,
                                 boolean trigger) {
        // The state is created before the trigger check, so every ticked entity with guns gets an
        // entry.
        FireState state = FIRE_STATES.computeIfAbsent(entity, ignored -> new FireState());
        long now = level.getGameTime();
        if (!trigger) {
            return;
        }
        // Long.MIN_VALUE marks "never fired". The explicit check also matters because now minus
        // Long.MIN_VALUE would overflow to a negative number and block the first shot. Example:
        // with an interval of 4 and a last shot at tick 100, tick 103 is skipped and tick 104
        // fires.
        if (state.lastFireTick != Long.MIN_VALUE
                && now - state.lastFireTick < MianbaoNativeGunfire.mountedFireInterval()) {
            return;
        }
        if (!(entity.getContraption() instanceof AbstractMountedCannonContraption cannon)
                || !(cannon instanceof MountedHeavyMachineGunCarrier carrier)) {
            return;
        }
        boolean fired = false;
        // Each attached side fires its own shot; the shared cadence advances if any fired.
        for (Side side : Side.values()) {
            Attachment attachment = carrier.createFireControl$getMountedHeavyMachineGun(side);
            if (attachment != null) {
                fired |= fireOne(level, entity, cannon, side, attachment);
            }
        }
        // The cadence only advances when a shot actually went out, so failed attempts retry on the
        // next tick.
        if (fired) {
            state.lastFireTick = now;
        }
    }

    /**
     * Works in contraption-local coordinates and converts them to world space with partial tick 0.
     * Returns whether the gunfire call reported a shot.
     */
    private static boolean fireOne(ServerLevel level, PitchOrientedContraptionEntity entity,
                                   AbstractMountedCannonContraption cannon, Side side,
                                   Attachment attachment) {
        Direction forwardDirection = cannon.initialOrientation();
        if (forwardDirection == null) {
            return false;
        }
        Vec3 localCenter = localGunCenter(cannon, side, attachment);
        // The muzzle sits 0.95 blocks forward of the gun center and 0.42 blocks up.
        Vec3 localMuzzle = localCenter.add(
                forwardDirection.getStepX() * 0.95,
                forwardDirection.getStepY() * 0.95 + 0.42,
                forwardDirection.getStepZ() * 0.95);
        Vec3 muzzle = entity.toGlobalVector(localMuzzle, 0.0F);
        // The aim is the difference between two transformed points, so the contraption's current
        // rotation is carried into the direction. The forward point is raised by 0.01 in local
        // space.
        Vec3 forwardPoint = entity.toGlobalVector(localCenter.add(
                forwardDirection.getStepX(), forwardDirection.getStepY() + 0.01,
                forwardDirection.getStepZ()), 0.0F);
        Vec3 center = entity.toGlobalVector(localCenter, 0.0F);
        Vec3 direction = forwardPoint.subtract(center);
        // A near-zero direction cannot be aimed, so the shot is skipped.
        if (direction.lengthSqr() < 1.0E-8) {
            return false;
        }
        // Position and direction pass through Create Big Cannons' compatibility transformers, with
        // the entity's position and block position as reference points.
        muzzle = CBCCompatTransformers.transformVec3(level, muzzle, entity.position());
        direction = CBCCompatTransformers.transformLocationNormal(level,
                entity.blockPosition(), direction);
        // The shot is fired in the level the server holds for this dimension key rather than in
        // the given level instance; if there is none, nothing fires.
        ServerLevel root = level.getServer().getLevel(level.dimension());
        if (root == null) {
            return false;
        }
        // If the gun block has a property named "facing" that accepts the cannon's forward
        // direction, it is set to that direction; otherwise the default state is used.
        BlockState gun = BuiltInRegistries.BLOCK.get(HEAVY_MACHINE_GUN).defaultBlockState();
        for (Property<?> property : gun.getProperties()) {
            if (property instanceof DirectionProperty facing
                    && "facing".equals(property.getName())
                    && facing.getPossibleValues().contains(forwardDirection)) {
                gun = gun.setValue(facing, forwardDirection);
                break;
            }
        }
        return MianbaoNativeGunfire.fireMounted(root, gun, muzzle, direction);
    }

    /**
     * A null lateral direction never equals the clicked face, so cannons without lateral sides
     * return null.
     */
    @Nullable
    private static Side sideFor(AbstractMountedCannonContraption cannon, Direction clickedFace) {
        if (clickedFace == lateralDirection(cannon, Side.LEFT)) {
            return Side.LEFT;
        }
        if (clickedFace == lateralDirection(cannon, Side.RIGHT)) {
            return Side.RIGHT;
        }
        return null;
    }

    @Nullable
    private static Side removalSide(AbstractMountedCannonContraption cannon,
                                     MountedHeavyMachineGunCarrier carrier, BlockPos clickedPos,
                                     Direction clickedFace) {
        // Removal tries three rules in order: a lateral face picks its side, but only if that side
        // is occupied, with no further fallback; then the side whose anchor is the clicked block;
        // then the only occupied side.
        Side faceSide = sideFor(cannon, clickedFace);
        if (faceSide != null) {
            return carrier.createFireControl$getMountedHeavyMachineGun(faceSide) == null
                    ? null : faceSide;
        }
        Side match = null;
        for (Side side : Side.values()) {
            Attachment attachment = carrier.createFireControl$getMountedHeavyMachineGun(side);
            if (attachment == null || !attachment.anchor().equals(clickedPos)) {
                continue;
            }
            if (match != null) {
                // Both sides share the clicked anchor; do not guess which one
                // the player meant.
                return null;
            }
            match = side;
        }
        // Otherwise fall back to the only occupied side; none or both is ambiguous.
        if (match != null) {
            return match;
        }
        for (Side side : Side.values()) {
            if (carrier.createFireControl$getMountedHeavyMachineGun(side) == null) {
                continue;
            }
            if (match != null) {
                return null;
            }
            match = side;
        }
        return match;
    }

    /**
     * Returns false when there is no controller, no controller state, or no boolean property named
     * "fire_powered".
     */
    private static boolean isBaseActivated(PitchOrientedContraptionEntity entity) {
        ControlPitchContraption controller = entity.getController();
        if (controller == null) {
            return false;
        }
        BlockState state = controller.getControllerState();
        if (state == null) {
            return false;
        }
        for (Property<?> property : state.getProperties()) {
            if (property instanceof BooleanProperty booleanProperty
                    && "fire_powered".equals(property.getName())) {
                return state.getValue(booleanProperty);
            }
        }
        return false;
    }

    /**
     * Matches by the item's registry key, so any item registered under this id counts.
     */
    private static boolean isHeavyMachineGun(ItemStack stack) {
        return !stack.isEmpty()
                && HEAVY_MACHINE_GUN.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    /**
     * Returns 0 when no gun is mounted.
     */
    private static int currentSpacing(MountedHeavyMachineGunCarrier carrier) {
        for (Side side : Side.values()) {
            Attachment attachment = carrier.createFireControl$getMountedHeavyMachineGun(side);
            if (attachment != null) {
                return attachment.spacingPixels();
            }
        }
        return 0;
    }

    /**
     * Sends both sides' attachments to every player tracking the entity, so each sync carries the
     * full state rather than a single change.
     */
    private static void sync(PitchOrientedContraptionEntity entity,
                             MountedHeavyMachineGunCarrier carrier) {
        PacketDistributor.sendToPlayersTrackingEntity(entity,
                MountedHeavyMachineGunSyncPayload.from(entity, carrier));
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", path);
    }

    /**
     * Holds the mutable per-entity fire cadence; the initial Long.MIN_VALUE means the entity has
     * not fired yet.
     */
    private static final class FireState {
        long lastFireTick = Long.MIN_VALUE;
    }

    /**
     * Only static members, so the class is never instantiated.
     */
    private MountedHeavyMachineGunCompat() {
    }
}
