/*
 * Runs a maid's cannon-loading job for as long as her task is the cannon-loading task. Every tick,
 * holdPosition keeps her still: either seated, or pinned to a moving sub-level. While target is
 * null she scans every 20 ticks for a seat and then for a cannon, which she must claim and find
 * ready before its breech opens. That starts an 80-tick cycle: take ammunition at 20 ticks, insert
 * it at 40, close the breech at 60, then finish or cancel at 80. All progress lives in instance
 * fields, which clearState resets, and MaidLoadingAnimationSync broadcasts the animation and
 * sounds.
 */
package com.ralnevan.stabilizedturret.compat.touhoumaid;

import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.ChatBubbleDataCollection;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.ChatBubbleManager;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.IChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.ImageChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.SchedulePos;
import com.google.common.collect.ImmutableMap;
import com.ralnevan.stabilizedturret.content.loader.MaidCannonLoading;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.entity.EntitySubLevelUtil;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import org.joml.Vector3d;

final class MaidCannonLoadingBehavior extends Behavior<EntityMaid> {
    /**
     * Base unit for every timing below, measured from cycleStartedAt: 20, 40, 60 and 80 ticks.
     */
    static final int SCAN_INTERVAL_TICKS = 20;
    static final int TAKE_AMMUNITION_TICK = SCAN_INTERVAL_TICKS;
    static final int INSERT_AMMUNITION_TICK = SCAN_INTERVAL_TICKS * 2;
    static final int CLOSE_BREECH_TICK = SCAN_INTERVAL_TICKS * 3;
    static final int TOTAL_CYCLE_TICKS = SCAN_INTERVAL_TICKS * 4;

    /**
     * Null while scanning and non-null only during a cycle; the branch taken in tick depends on
     * it.
     */
    private MaidCannonLoading.Target target;
    private static final ResourceLocation COMPLETION_EXPRESSION = ResourceLocation.fromNamespaceAndPath(
        "create_fire_control", "textures/chat_bubble/loading_complete.png"
    );
    private static final int COMPLETION_EXPRESSION_TICKS = 40;
    private static final int COMPLETION_EXPRESSION_SIZE = 24;
    /**
     * Ammunition taken from the target but not yet inserted; cancelCycle must give it back so it
     * is not lost.
     */
    private ItemStack reservedAmmunition = ItemStack.EMPTY;
    /**
     * Long.MIN_VALUE marks "no cycle" and is restored by clearState.
     */
    private long cycleStartedAt = Long.MIN_VALUE;
    private long nextScanAt = Long.MIN_VALUE;
    /**
     * Set once the round is accepted; afterwards no more ammunition is taken, and availability is
     * checked with false.
     */
    private boolean inserted;
    private boolean closeCommanded;
    /**
     * These three anchor fields are set together by maintainSableAnchor and cleared together; the
     * id alone decides whether movement is fully frozen.
     */
    private UUID anchoredSubLevelId;
    private Vec3 anchoredLocalPosition;
    private Vec3 anchoredLocalForward;
    /**
     * Seat the maid returns to between cycles; it is kept across cycles and dropped only in stop.
     */
    private MaidCannonLoading.SeatTarget loadingSeat;
    /**
     * Key of the completion bubble currently shown, or -1 when none.
     */
    private long completionBubbleKey = -1;

    MaidCannonLoadingBehavior() {
        // No required memories, so the brain can start this whenever checkExtraStartConditions
        // passes.
        super(ImmutableMap.of());
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, EntityMaid maid) {
        return isLoadingMode(maid);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, EntityMaid maid, long gameTime) {
        return isLoadingMode(maid);
    }

    @Override
    protected boolean timedOut(long gameTime) {
        // Never times out; the behavior ends only when canStillUse fails because the task changed.
        return false;
    }

    @Override
    protected void start(ServerLevel level, EntityMaid maid, long gameTime) {
        enableHomeMode(maid);
        // A remembered seat wins over the vehicle she is riding now; either one is remembered
        // again so later starts find it.
        loadingSeat = MaidCannonLoading.rememberedSeat(maid).or(() -> MaidCannonLoading.currentSeat(maid)).orElse(null);
        if (loadingSeat != null) {
            loadingSeat.remember(maid);
        }
        // floorMod gives a 0..19 offset even for a negative hash (for example, a hash of -7 gives
        // 13), which spreads maids' scans across different ticks.
        nextScanAt = gameTime + Math.floorMod(maid.getUUID().hashCode(), SCAN_INTERVAL_TICKS);
        holdPosition(maid);
    }

    @Override
    protected void tick(ServerLevel level, EntityMaid maid, long gameTime) {
        // Runs on every tick, inside or outside a cycle, so pathing never moves her.
        holdPosition(maid);
        if (target == null) {
            if (gameTime < nextScanAt) {
                return;
            }
            nextScanAt = gameTime + SCAN_INTERVAL_TICKS;
            if (loadingSeat == null) {
                // Without a seat, search near her; a successful sit ends this scan and skips the
                // cannon search until the next interval.
                MaidCannonLoading.SeatTarget selectedSeat = MaidCannonLoading.findSeat(maid.level(), maid.position(), maid)
                    .orElse(null);
                if (selectedSeat != null) {
                    // A seat carries the maid, so any sub-level anchor must not keep overwriting
                    // her position.
                    clearPositionAnchor();
                    if (selectedSeat.sit(maid)) {
                        loadingSeat = selectedSeat;
                        loadingSeat.remember(maid);
                        updateMovingHomeCenter(maid, BlockPos.containing(selectedSeat.worldCenter()));
                        return;
                    }
                }
            } else if (!loadingSeat.isCurrentSeat(maid) && loadingSeat.isValidFor(maid)) {
                clearPositionAnchor();
                if (loadingSeat.sit(maid)) {
                    updateMovingHomeCenter(maid, BlockPos.containing(loadingSeat.worldCenter()));
                    return;
                }
            }

            // Readiness is judged in world coordinates, because her own position may be local to a
            // sub-level.
            Vec3 maidWorld = worldPosition(maid);
            MaidCannonLoading.Target candidate = MaidCannonLoading.find(maid.level(), maid.position()).orElse(null);
            // The claim is keyed by her UUID; if no cannon is found or the claim fails, she waits
            // for the next scan.
            if (candidate == null || !candidate.tryClaim(maid.getUUID(), gameTime)) {
                return;
            }
            if (!candidate.isReady(maidWorld)) {
                // Give up the claim at once so the cannon is not held by a maid that is not
                // loading it.
                candidate.release(maid.getUUID());
                return;
            }
            // Captured before opening so the opening sound plays only when the breech was really
            // shut.
            boolean wasOpen = candidate.isBreechOpen();
            if (!candidate.openBreech()) {
                candidate.release(maid.getUUID());
                return;
            }
            // A new cycle removes the bubble left by the previous finish.
            removeCompletionExpression(maid);
            target = candidate;
            cycleStartedAt = gameTime;
            lookAtWorld(maid, candidate.breechWorldCenter());
            if (!wasOpen) {
                MaidLoadingAnimationSync.playBreechSound(maid, candidate.breechWorldCenter(), true);
            }
            maid.swing(InteractionHand.MAIN_HAND);
            MaidLoadingAnimationSync.start(maid);
            return;
        }

        Vec3 maidWorld = worldPosition(maid);
        long elapsed = gameTime - cycleStartedAt;

        // 周期期间炮台不再可用时立即中止。
        if (!target.isCannonAvailable(maidWorld, !inserted)) {
            cancelCycle(maid, gameTime);
            return;
        }

        // 取弹前看向炮闩，取弹后看向投放台，投放后回看炮闩。
        if (elapsed < TAKE_AMMUNITION_TICK) {
            lookAtWorld(maid, target.breechWorldCenter());
        } else if (elapsed < INSERT_AMMUNITION_TICK) {
            lookAtWorld(maid, target.depotWorldCenter());
        } else {
            lookAtWorld(maid, target.breechWorldCenter());
        }

        // Takes once: the empty-reserve and not-inserted checks stop a second take, and an empty
        // result means the depot had nothing, so the cycle is cancelled.
        if (elapsed >= TAKE_AMMUNITION_TICK && reservedAmmunition.isEmpty() && !inserted) {
            reservedAmmunition = target.takeAmmunition();
            if (reservedAmmunition.isEmpty()) {
                cancelCycle(maid, gameTime);
                return;
            }
            maid.swing(InteractionHand.MAIN_HAND);
        }

        // Tried on each tick from 40 onward until accepted; a rejected stack stays reserved for
        // the next try.
        if (elapsed >= INSERT_AMMUNITION_TICK
            && !reservedAmmunition.isEmpty()
            && !inserted
            && target.insertAmmunition(reservedAmmunition)) {
            reservedAmmunition = ItemStack.EMPTY;
            inserted = true;
            maid.swing(InteractionHand.MAIN_HAND);
        }

        // Close is tried once the round is in at 60 or later; a refused close leaves
        // closeCommanded false for the retry at 80.
        if (elapsed >= CLOSE_BREECH_TICK && inserted && !closeCommanded) {
            closeCommanded = closeBreechWithSound(maid);
            if (closeCommanded) {
                maid.swing(InteractionHand.MAIN_HAND);
            }
        }

        // At 80 ticks a cycle with a round in it finishes, and one without cancels. Example: if
        // insertion keeps failing until tick 80, cancelCycle returns the reserved round.
        if (elapsed >= TOTAL_CYCLE_TICKS) {
            if (inserted) {
                // 之前的合闩未被接受时再尝试一次。
                if (!closeCommanded) {
                    closeBreechWithSound(maid);
                }
                finishCycle(maid, gameTime);
            } else {
                cancelCycle(maid, gameTime);
            }
        }
    }

    @Override
    protected void stop(ServerLevel level, EntityMaid maid, long gameTime) {
        // Cancelling first returns ammunition and releases the claim; after that the bubble, path
        // and seat are dropped.
        cancelCycle(maid, gameTime);
        removeCompletionExpression(maid);
        maid.getBrain().eraseMemory(MemoryModuleType.PATH);
        maid.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        maid.getNavigation().stop();
        // Dismounts only from the loading seat, not from some other vehicle.
        if (loadingSeat != null && loadingSeat.isCurrentSeat(maid)) {
            maid.stopRiding();
        }
        loadingSeat = null;
        MaidCannonLoading.forgetRememberedSeat(maid);
    }

    /**
     * Also works with no target, where it only stops the animation and resets state.
     */
    private void cancelCycle(EntityMaid maid, long gameTime) {
        if (target != null) {
            closeBreechWithSound(maid);
            // Return order: first the depot via returnAmmunition, then the maid's inventory, and
            // whatever is left is dropped.
            if (!reservedAmmunition.isEmpty() && !target.returnAmmunition(reservedAmmunition)) {
                ItemStack remainder = ItemHandlerHelper.insertItemStacked(maid.getAvailableInv(false), reservedAmmunition, false);
                // 投放源与背包都放不下的部分掉落在地上。
                if (!remainder.isEmpty()) {
                    maid.spawnAtLocation(remainder);
                }
            }
            target.release(maid.getUUID());
        }
        MaidLoadingAnimationSync.stop(maid);
        clearState(gameTime);
    }

    /**
     * Releases the claim without closing the breech, since the close was already handled in tick.
     */
    private void finishCycle(EntityMaid maid, long gameTime) {
        if (target != null) {
            target.release(maid.getUUID());
        }
        completionBubbleKey = showCompletionExpression(maid);
        MaidLoadingAnimationSync.playCompletionVoice(maid);
        MaidLoadingAnimationSync.stop(maid);
        clearState(gameTime);
    }

    /**
     * loadingSeat and completionBubbleKey survive this reset; the next scan waits a full 20 ticks.
     */
    private void clearState(long gameTime) {
        target = null;
        reservedAmmunition = ItemStack.EMPTY;
        cycleStartedAt = Long.MIN_VALUE;
        inserted = false;
        closeCommanded = false;
        anchoredSubLevelId = null;
        anchoredLocalPosition = null;
        anchoredLocalForward = null;
        nextScanAt = gameTime + SCAN_INTERVAL_TICKS;
    }

    private boolean closeBreechWithSound(EntityMaid maid) {
        if (target == null) {
            return false;
        }
        boolean wasOpen = target.isBreechOpen();
        boolean accepted = target.closeBreech();
        // The sound plays only on a real open-to-closed change that the cannon accepted.
        if (accepted && wasOpen) {
            MaidLoadingAnimationSync.playBreechSound(maid, target.breechWorldCenter(), false);
        }
        return accepted;
    }

    /**
     * Erasing PATH and WALK_TARGET every tick cancels any movement the brain queued since the last
     * tick.
     */
    private void holdPosition(EntityMaid maid) {
        maid.getBrain().eraseMemory(MemoryModuleType.PATH);
        maid.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        maid.getNavigation().stop();
        maid.setSprinting(false);
        if (loadingSeat != null && loadingSeat.isCurrentSeat(maid)) {
            clearPositionAnchor();
            // 坐在座椅上时由座椅带动，只把活动中心移到当前世界位置。
            updateMovingHomeCenter(maid, BlockPos.containing(worldPosition(maid)));
            return;
        }
        maintainSableAnchor(maid);
        Vec3 movement = maid.getDeltaMovement();
        // Without an anchor, vertical velocity is kept so gravity still applies; with an anchor,
        // all velocity is zeroed because setPos places her.
        maid.setDeltaMovement(anchoredSubLevelId == null ? new Vec3(0, movement.y, 0) : Vec3.ZERO);
    }

    private void clearPositionAnchor() {
        anchoredSubLevelId = null;
        anchoredLocalPosition = null;
        anchoredLocalForward = null;
    }

    private static void enableHomeMode(EntityMaid maid) {
        // Left as is if home mode is already on, so the player's home position is not overwritten.
        if (maid.isHomeModeEnable()) {
            return;
        }

        maid.getSchedulePos().setHomeModeEnable(maid, maid.blockPosition());
        maid.setHomeModeEnable(true);
        maid.getSchedulePos().restrictTo(maid);
    }

    /**
     * 把女仆锚定到正在追踪或包含她的子关卡，记下锚定时的局部位置与朝向，
     * 之后每刻按子关卡当前位姿写回世界坐标和朝向。
     */
    private void maintainSableAnchor(EntityMaid maid) {
        SubLevelContainer container = SubLevelContainer.getContainer(maid.level());
        // The stored id is looked up again each tick; a missing or removed sub-level forces the
        // anchor to be picked again.
        SubLevel anchor = anchoredSubLevelId == null ? null : container.getSubLevel(anchoredSubLevelId);
        if (anchor == null || anchor.isRemoved()) {
            anchoredSubLevelId = null;
            anchoredLocalPosition = null;
            anchoredLocalForward = null;
            // A tracking sub-level holds her in world coordinates, so her position is converted
            // into the sub-level's local frame.
            anchor = Sable.HELPER.getTrackingSubLevel(maid);
            boolean positionIsAlreadyLocal = false;
            if (anchor == null || anchor.isRemoved()) {
                anchor = Sable.HELPER.getContaining(maid);
                // A containing sub-level means her position is already local, so no inverse
                // transform is applied.
                positionIsAlreadyLocal = anchor != null && !anchor.isRemoved();
            }
            if (anchor == null || anchor.isRemoved()) {
                return;
            }
            anchoredSubLevelId = anchor.getUniqueId();
            anchoredLocalPosition = positionIsAlreadyLocal
                ? maid.position()
                : anchor.logicalPose().transformPositionInverse(maid.position());
            // Direction from yaw only (pitch 0), so the anchor stores a horizontal heading.
            Vec3 worldForward = Vec3.directionFromRotation(0, maid.getYRot());
            anchoredLocalForward = (positionIsAlreadyLocal
                ? worldForward
                : anchor.logicalPose().transformNormalInverse(worldForward)).normalize();
        }
        // Reached only when the stored anchor was resolved but no local position had been
        // recorded.
        if (anchoredLocalPosition == null) {
            return;
        }

        Vec3 worldPosition = anchor.logicalPose().transformPosition(anchoredLocalPosition);
        // A degenerate pose could give NaN or infinity; in that case this tick's update is
        // skipped.
        if (!Double.isFinite(worldPosition.x) || !Double.isFinite(worldPosition.y) || !Double.isFinite(worldPosition.z)) {
            return;
        }
        ((EntityMovementExtension) maid).sable$setTrackingSubLevel(anchor);
        maid.setPos(worldPosition);
        applyAnchoredRotation(maid, anchor);
        EntitySubLevelUtil.setOldPosNoMovement(maid);
        updateMovingHomeCenter(maid, BlockPos.containing(worldPosition));
    }

    private void applyAnchoredRotation(EntityMaid maid, SubLevel anchor) {
        if (anchoredLocalForward == null) {
            return;
        }
        Vec3 worldForward = anchor.logicalPose().transformNormal(anchoredLocalForward);
        // A heading that the pose turns nearly vertical has no usable yaw, so the rotation is left
        // unchanged.
        if (worldForward.horizontalDistanceSqr() < 1.0E-8) {
            return;
        }
        // Converts back to yaw where 0 faces +z: a heading of (0, 0, 1) gives atan2(1, 0) = 90°,
        // and 90° - 90° = 0.
        float yaw = (float) (Math.atan2(worldForward.z, worldForward.x) * 180.0 / Math.PI) - 90.0f;
        maid.setYRot(yaw);
        maid.setYBodyRot(yaw);
        maid.setYHeadRot(yaw);
    }

    private static void updateMovingHomeCenter(EntityMaid maid, BlockPos worldPosition) {
        SchedulePos schedule = maid.getSchedulePos();
        // Work, idle and sleep positions all collapse to one point, and the position is marked
        // unconfigured.
        schedule.setWorkPos(worldPosition);
        schedule.setIdlePos(worldPosition);
        schedule.setSleepPos(worldPosition);
        schedule.setDimension(maid.level().dimension().location());
        schedule.setConfigured(false);
        schedule.restrictTo(maid);
    }

    private static long showCompletionExpression(EntityMaid maid) {
        ChatBubbleManager manager = maid.getChatBubbleManager();
        // 先移除优先级低于最高优先级的其他气泡，再显示装填完成表情。
        ChatBubbleDataCollection collection = manager.getChatBubbleDataCollection();
        // Keys are copied to an array first so bubbles can be removed while looping.
        for (long key : collection.keySet().toLongArray()) {
            IChatBubbleData bubble = collection.get(key);
            if (bubble != null && bubble.priority() < Integer.MAX_VALUE) {
                collection.remove(key);
            }
        }
        // Uses the top priority and a 40-tick life; the returned key lets
        // removeCompletionExpression take it down early.
        return manager.addChatBubble(ImageChatBubbleData.create(
            COMPLETION_EXPRESSION_TICKS,
            IChatBubbleData.TYPE_2,
            COMPLETION_EXPRESSION,
            COMPLETION_EXPRESSION_SIZE,
            COMPLETION_EXPRESSION_SIZE,
            0,
            0,
            COMPLETION_EXPRESSION_SIZE,
            COMPLETION_EXPRESSION_SIZE,
            Integer.MAX_VALUE
        ));
    }

    private void removeCompletionExpression(EntityMaid maid) {
        // Negative means no bubble is tracked.
        if (completionBubbleKey < 0) {
            return;
        }
        maid.getChatBubbleManager().removeChatBubble(completionBubbleKey);
        completionBubbleKey = -1;
    }

    private static Vec3 worldPosition(EntityMaid maid) {
        return Sable.HELPER.projectOutOfSubLevel(maid.level(), maid.position());
    }

    /**
     * Look control works in the maid's own frame, so a world target is moved into her containing
     * sub-level's local coordinates.
     */
    private static void lookAtWorld(EntityMaid maid, Vec3 worldTarget) {
        Vec3 localTarget = worldTarget;
        SubLevel containing = Sable.HELPER.getContaining(maid);
        if (containing != null && !containing.isRemoved()) {
            Vector3d local = containing.logicalPose().transformPositionInverse(
                new Vector3d(worldTarget.x, worldTarget.y, worldTarget.z)
            );
            localTarget = new Vec3(local.x, local.y, local.z);
        }
        maid.getLookControl().setLookAt(localTarget);
    }

    private static boolean isLoadingMode(EntityMaid maid) {
        // A null task counts as not loading.
        return maid.getTask() != null && TaskCannonLoading.UID.equals(maid.getTask().getUid());
    }
}
