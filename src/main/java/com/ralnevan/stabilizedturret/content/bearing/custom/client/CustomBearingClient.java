/*
 * Client-side handlers for the custom bearing. They register its menu screen and two entity
 * renderers, and outline bearings offered by a binding session after the level is drawn. While the
 * bearing editor owns the camera, they hide the hand and HUD and clear movement input. They also
 * steer crosshair picks and right-clicks toward bearings. Two static fields carry state between
 * calls: `pick` rewrites both on each call, `captureWorld` reads `frameFocus`,
 * `openEditorBeforeContraption` reads `pickOverride`, and logout clears both. `physicalPreview`
 * and the contraption renderer read the open editor's preview settings, so the edited structure is
 * drawn at its previewed pose.
 */
package com.ralnevan.stabilizedturret.content.bearing.custom.client;

import com.ralnevan.stabilizedturret.client.ClientBindingState;
import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearingBindingPayload;
import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearingContraption;
import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearingEntity;
import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearingSettings;
import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearings;
import com.ralnevan.stabilizedturret.network.BindingSessionPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.render.ContraptionEntityRenderer;
import com.simibubi.create.content.contraptions.render.ContraptionMatrices;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.List;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;

/** Client behavior for the custom bearing: world rendering, the physical preview, and picking. */
@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class CustomBearingClient {
    /** The bearing whose frame is highlighted, and whether the crosshair aims at it directly. */
    private record FrameFocus(CustomBearingEntity bearing, boolean aimed) {}

    /** The bearing pick held over one frame, and the pick it replaced (or null). */
    private record PickOverride(EntityHitResult bearing, @Nullable HitResult underlying) {}

    /**
     * Set only by `pick`, which clears it first on every call; `captureWorld` reads it to draw the
     * focused frame last in its own color.
     */
    @Nullable
    private static FrameFocus frameFocus;
    /**
     * Non-null only when `pick` replaced `mc.hitResult` with a bearing hit. The right-click
     * handler compares `mc.hitResult` against `bearing` by identity before putting `underlying`
     * back.
     */
    @Nullable
    private static PickOverride pickOverride;

    private CustomBearingClient() {
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(CustomBearings.MENU.get(), CustomBearingScreen::new);
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Surface entities draw the bearing block itself; contraption entities draw the carried
        // structure, with the editor preview applied.
        event.registerEntityRenderer(CustomBearings.SURFACE.get(), BearingRenderer::new);
        event.registerEntityRenderer(CustomBearings.CONTRAPTION.get(), BearingContraptionRenderer::new);
    }

    /** The camera entity while the bearing editor is open, or null otherwise. */
    public static Entity editorCamera() {
        // Any other screen, or no screen, yields null; the hand, HUD and movement handlers all key
        // off this.
        return Minecraft.getInstance().screen instanceof CustomBearingScreen screen ? screen.editorCamera() : null;
    }

    @SubscribeEvent
    public static void clearPicking(ClientPlayerNetworkEvent.LoggingOut event) {
        // Dropping both on logout keeps entity references from the old level out of the next
        // session.
        frameFocus = null;
        pickOverride = null;
    }

    // Outlines every custom bearing offered by the binding session, then the focused bearing in its own color.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void captureWorld(RenderLevelStageEvent event) {
        // The event fires once per stage; drawing only at AFTER_LEVEL puts the outlines over the
        // finished world.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // With the editor open the screen does its own capture, and no binding outlines are drawn.
        if (mc.screen instanceof CustomBearingScreen screen) {
            screen.captureWorld(event);
            return;
        }
        // Any other open screen or hidden GUI suppresses the outlines.
        if (mc.level == null || mc.player == null || mc.screen != null || mc.options.hideGui) {
            return;
        }
        float tick = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        FrameFocus focus = frameFocus;
        PoseStack pose = new PoseStack();
        // One pose stack is shared by every box; `drawFrame` pushes and pops around each, so all
        // start from this matrix.
        pose.mulPose(event.getModelViewMatrix());
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        RenderType type = CustomBearingRenderTypes.OUTLINE;
        for (BindingSessionPayload.Candidate candidate : ClientBindingState.getCandidates()) {
            // Only custom-bearing candidates are drawn. The entity found at the position must also
            // report the candidate's sub-level id, so an entry whose position now holds a bearing
            // on another sub-level is skipped.
            if (!candidate.customBearing())
                continue;
            CustomBearingEntity bearing = CustomBearings.at(mc.level, candidate.pos());
            if (bearing != null && java.util.Objects.equals(candidate.subLevelId(), bearing.parentId())
                    && (focus == null || focus.bearing() != bearing)) {
                // The focused bearing is skipped here so it is drawn once, later, in focus colors.
                // RGB for bound is (0.25, 1.0, 0.55) and for unbound is (0.4, 0.8, 1.0).
                drawFrame(event, pose, buffers, bearing, tick, candidate.bound() ? 0.25f : 0.4f,
                        candidate.bound() ? 1.0f : 0.8f, candidate.bound() ? 0.55f : 1.0f);
            }
        }
        // The focus holds an entity from an earlier `pick`, so it is checked again for the current
        // level and removal. An aimed focus uses RGB (1.0, 0.93, 0.57); a frame-only focus uses
        // (1.0, 0.71, 0.29).
        if (focus != null && focus.bearing().level() == mc.level && !focus.bearing().isRemoved()) {
            drawFrame(event, pose, buffers, focus.bearing(), tick, 1.0f, focus.aimed() ? 0.93f : 0.71f,
                    focus.aimed() ? 0.57f : 0.29f);
        }
        // All boxes went to the one outline buffer, so a single flush of that render type draws
        // them together.
        buffers.endBatch(type);
    }

    private static void drawFrame(RenderLevelStageEvent event, PoseStack pose, MultiBufferSource buffers,
            CustomBearingEntity bearing, float tick, float red, float green, float blue) {
        // A bearing that has a parent which does not resolve on the client gets no outline.
        if (bearing.hasParent() && bearing.parent() == null) {
            return;
        }
        // The box is moved to the bearing's interpolated world center relative to the camera. It
        // is then turned by the bearing's world rotation, so `EDITOR_BOX` follows the bearing's
        // orientation.
        Vec3 relative = bearing.worldCenter(tick).subtract(event.getCamera().getPosition());
        pose.pushPose();
        pose.translate(relative.x, relative.y, relative.z);
        pose.mulPose(new Quaternionf(bearing.worldRotation(tick)));
        LevelRenderer.renderLineBox(pose, buffers.getBuffer(CustomBearingRenderTypes.OUTLINE),
                CustomBearingEntity.EDITOR_BOX, red, green, blue, 1.0f);
        pose.popPose();
    }

    @SubscribeEvent
    public static void hideHand(RenderHandEvent event) {
        if (editorCamera() != null) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void hideHud(RenderGuiEvent.Pre event) {
        if (editorCamera() != null) {
            event.setCanceled(true);
        }
    }

    // The local input (impulse and keys) is cleared while the editor holds the camera.
    @SubscribeEvent
    public static void suppressMovement(MovementInputUpdateEvent event) {
        // Only the local player's input is touched, and only while the editor camera is active.
        if (editorCamera() == null || event.getEntity() != Minecraft.getInstance().player) {
            return;
        }
        var input = event.getInput();
        // Both the analog impulses and the key flags are cleared, so neither path moves the
        // player.
        input.leftImpulse = 0.0f;
        input.forwardImpulse = 0.0f;
        input.shiftKeyDown = false;
        input.jumping = false;
        input.right = false;
        input.left = false;
        input.down = false;
        input.up = false;
    }

    /**
     * Highlights the bearing frame under the crosshair and redirects the crosshair to a bearing that is closer
     * along the eye ray than the current pick, so a right-click interacts with it. A binding tool only highlights
     * the frame it targets; holding glue keeps the ordinary pick.
     */
    public static void pick(Minecraft mc, float tick) {
        // Both fields are reset before any early return, so a frame with no camera, level or hit
        // leaves no stale focus or override.
        frameFocus = null;
        pickOverride = null;
        Entity camera = mc.getCameraEntity();
        if (camera == null || mc.level == null || mc.player == null) {
            return;
        }
        // The vanilla pick from before any override; the clip tests use it as the obstruction.
        HitResult underlying = mc.hitResult;
        Vec3 start = Sable.HELPER.getEyePositionInterpolated(camera, tick);
        Vec3 view = camera.getViewVector(tick);
        double blockEnd = mc.player.blockInteractionRange();
        Vec3 blockRay = start.add(view.scale(blockEnd));
        // `blockRay` spans the full block reach for highlighting, while `end` uses the shorter of
        // block and entity reach for the override. For example, block 4.5 and entity 3.0 give a
        // 4.5 highlight ray and a 3.0 override ray.
        Vec3 end = start.add(view.scale(Math.min(blockEnd, mc.player.entityInteractionRange())));
        InteractionHand toolHand = bindingHand(mc);
        // A binding tool held in first person, with no screen and outside spectator mode, only
        // highlights its target as aimed. It returns without overriding the pick, so the later
        // glue and editor logic is skipped.
        if (toolHand != null && camera == mc.player && mc.screen == null && !mc.player.isSpectator()) {
            CustomBearingEntity picked = bindingSelection(mc, toolHand, underlying, start, blockRay, tick);
            if (picked != null) {
                frameFocus = new FrameFocus(picked, true);
            }
            return;
        }
        // One candidate list serves both the frame highlight and the pick override.
        List<CustomBearingEntity> candidates = nearbyBearings(mc, start, blockRay, underlying);
        if (mc.screen == null && camera == mc.player && !mc.player.isSpectator()) {
            frameFocus = findFrame(candidates, underlying, start, blockRay, end, tick);
        }
        // Holding glue keeps the ordinary pick, but the highlight computed above still stands.
        if (CustomBearings.holdsGlue(mc.player)) {
            return;
        }
        // Passing false tests `clip` with a 0.012 argument instead of the editor box. Only a
        // bearing hit nearer than `end` and not obstructed replaces the pick.
        EntityHitResult bearing = selectBearing(candidates, underlying, start, end, tick, false);
        if (bearing != null) {
            pickOverride = new PickOverride(bearing, underlying);
            // Setting both the hit result and the crosshair entity makes the rest of the client's
            // interaction code treat the bearing as the target.
            mc.hitResult = bearing;
            mc.crosshairPickEntity = bearing.getEntity();
        }
    }

    /**
     * Handles a right-click before other handlers: a binding tool sends the targeted bearing to the server,
     * otherwise the bearing whose editor box is under the crosshair is interacted with.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void openEditorBeforeContraption(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        // Only use-item presses matter; attack and pick-block triggers pass through.
        if (!event.isUseItem() || mc.player == null || mc.gameMode == null || mc.level == null) {
            return;
        }
        InteractionHand toolHand = bindingHand(mc);
        // The binding path casts its own ray from the look angle at block reach. If nothing is hit
        // it returns without cancelling, so the normal right-click still happens.
        if (toolHand != null && mc.getCameraEntity() == mc.player && !mc.player.isSpectator()) {
            float tick = mc.getTimer().getGameTimeDeltaPartialTick(true);
            Vec3 start = Sable.HELPER.getEyePositionInterpolated(mc.player, tick);
            Vec3 end = start.add(mc.player.getLookAngle().scale(mc.player.blockInteractionRange()));
            CustomBearingEntity bearing = bindingSelection(mc, toolHand, mc.hitResult, start, end, tick);
            if (bearing != null) {
                // The server gets the entity id and the hand. Cancelling without a swing keeps the
                // item's own use from also firing.
                PacketDistributor.sendToServer(new CustomBearingBindingPayload(bearing.getId(), toolHand));
                event.setSwingHand(false);
                event.setCanceled(true);
            }
            return;
        }
        // Restore the pick replaced by the bearing override.
        PickOverride previous = pickOverride;
        // The replaced pick is restored only if `mc.hitResult` is still the exact object `pick`
        // installed and no tool gun is held. Any early return below then leaves vanilla handling
        // the original target.
        if (previous != null && mc.hitResult == previous.bearing() && !CustomBearings.holdsToolGun(mc.player)) {
            mc.hitResult = previous.underlying();
            mc.crosshairPickEntity = mc.hitResult instanceof EntityHitResult hit ? hit.getEntity() : null;
        }
        // The editor opens only from the main hand, in first person, when `wantsEditor` allows it.
        if (event.getHand() != InteractionHand.MAIN_HAND || mc.getCameraEntity() != mc.player
                || !CustomBearings.wantsEditor(mc.player)) {
            return;
        }
        // A pick that hit some non-bearing entity blocks the ray as it is. Otherwise a fresh block
        // pick at block reach is taken, with fluids ignored, so a bearing override or stale entity
        // pick cannot act as the obstruction.
        HitResult obstruction = mc.hitResult instanceof EntityHitResult entityHit
                && !(entityHit.getEntity() instanceof CustomBearingEntity) ? entityHit
                : mc.player.pick(mc.player.blockInteractionRange(), 1.0f, false);
        Vec3 from = Sable.HELPER.getEyePositionInterpolated(mc.player, 1.0f);
        double reach = Math.min(mc.player.blockInteractionRange(), mc.player.entityInteractionRange());
        Vec3 to = from.add(mc.player.getViewVector(1.0f).scale(reach));
        // Passing true tests each bearing's editor box rather than its `clip` shape.
        EntityHitResult selection = selectBearing(nearbyBearings(mc, from, to, obstruction), obstruction,
                from, to, 1.0f, true);
        if (selection == null) {
            return;
        }
        // The press is cancelled only when the interaction consumed it; otherwise the normal use
        // proceeds.
        if (mc.gameMode.interact(mc.player, selection.getEntity(), event.getHand()).consumesAction()) {
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    @Nullable
    private static InteractionHand bindingHand(Minecraft mc) {
        // Hands are checked main first, then off. A tool gun always qualifies; a wrench counts
        // only while a binding session is active, since `&&` binds before `||`.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = mc.player.getItemInHand(hand);
            if (CustomBearings.isToolGun(held)
                    || ClientBindingState.isActive() && AllItems.WRENCH.isIn(held)) {
                return hand;
            }
        }
        return null;
    }

    @Nullable
    private static CustomBearingEntity bindingSelection(Minecraft mc, InteractionHand hand,
            @Nullable HitResult obstruction, Vec3 start, Vec3 end, float tick) {
        boolean toolGun = CustomBearings.isToolGun(mc.player.getItemInHand(hand));
        // A tool gun can target any loaded bearing. A wrench is limited to session candidates,
        // checked for the same sub-level match as the outlines.
        List<CustomBearingEntity> candidates = toolGun
                ? CustomBearings.loaded(mc.level)
                : ClientBindingState.getCandidates().stream()
                .filter(BindingSessionPayload.Candidate::customBearing)
                .map(candidate -> {
                    CustomBearingEntity bearing = CustomBearings.at(mc.level, candidate.pos());
                    return bearing != null && java.util.Objects.equals(candidate.subLevelId(), bearing.parentId())
                            ? bearing : null;
                })
                .filter(java.util.Objects::nonNull)
                .toList();
        CustomBearingEntity best = null;
        // Starting from the squared ray length means a hit counts only if it lies inside the ray.
        // The strict `<` keeps the first of equally near bearings.
        double nearest = start.distanceToSqr(end);
        for (CustomBearingEntity bearing : candidates) {
            Vec3 hit = bearing.clipBindingFrame(start, end, obstruction, tick);
            if (hit != null) {
                double distance = start.distanceToSqr(hit);
                if (distance < nearest) {
                    nearest = distance;
                    best = bearing;
                }
            }
        }
        return best;
    }

    private static List<CustomBearingEntity> nearbyBearings(Minecraft mc, Vec3 start, Vec3 end,
            @Nullable HitResult obstruction) {
        // The entity query covers the ray's bounding box grown by one block on each side.
        List<CustomBearingEntity> candidates =
                mc.level.getEntitiesOfClass(CustomBearingEntity.class, new AABB(start, end).inflate(1.0));
        // On a block hit, two bearings are added if not already present. One is the bearing at the
        // hit cell. The other is one in the neighboring cell on the hit face whose support is that
        // cell, meaning it is mounted on the face that was aimed at.
        if (obstruction instanceof BlockHitResult block && obstruction.getType() == HitResult.Type.BLOCK) {
            BlockPos cell = block.getBlockPos();
            CustomBearingEntity direct = CustomBearings.at(mc.level, cell);
            if (direct != null && !candidates.contains(direct)) {
                candidates.add(direct);
            }
            CustomBearingEntity carrier = CustomBearings.at(mc.level, cell.relative(block.getDirection()));
            if (carrier != null && carrier.support().equals(cell) && !candidates.contains(carrier)) {
                candidates.add(carrier);
            }
        }
        return candidates;
    }

    @Nullable
    private static FrameFocus findFrame(List<CustomBearingEntity> candidates,
            @Nullable HitResult obstruction, Vec3 start, Vec3 blockRay, Vec3 blockEnd, float tick) {
        // Here `blockEnd` is the shorter interaction ray passed by `pick`. An editor-box hit along
        // it wins and counts as aimed.
        EntityHitResult exact = selectBearing(candidates, obstruction, start, blockEnd, tick, true);
        if (exact != null) {
            return new FrameFocus((CustomBearingEntity) exact.getEntity(), true);
        }
        // Otherwise the nearest unobstructed cell hit along the full block ray is highlighted, but
        // not as aimed.
        CustomBearingEntity best = null;
        double nearest = start.distanceToSqr(blockRay);
        for (CustomBearingEntity bearing : candidates) {
            Vec3 hit = bearing.clipCell(start, blockRay, tick);
            if (hit != null && !bearing.obstructsPick(obstruction, start, hit, tick, true)) {
                double distance = start.distanceToSqr(hit);
                if (distance < nearest) {
                    nearest = distance;
                    best = bearing;
                }
            }
        }
        return best == null ? null : new FrameFocus(best, false);
    }

    @Nullable
    private static EntityHitResult selectBearing(List<CustomBearingEntity> candidates,
            @Nullable HitResult obstruction, Vec3 start, Vec3 end, float tick, boolean editorBox) {
        // Nearest-hit search bounded by the ray length, like `bindingSelection`. The result
        // carries the exact hit point for vanilla interaction.
        double nearest = start.distanceToSqr(end);
        EntityHitResult best = null;
        for (CustomBearingEntity bearing : candidates) {
            Vec3 hit = editorBox ? bearing.clipEditorBox(start, end, tick)
                    : bearing.clip(start, end, tick, 0.012);
            if (hit != null && !bearing.obstructsPick(obstruction, start, hit, tick, editorBox)) {
                double distance = start.distanceToSqr(hit);
                if (distance < nearest) {
                    nearest = distance;
                    best = new EntityHitResult(bearing, hit);
                }
            }
        }
        return best;
    }

    private static CustomBearingScreen editor() {
        return Minecraft.getInstance().screen instanceof CustomBearingScreen screen ? screen : null;
    }

    /** The render pose of a physical child while the editor previews other settings, or null to keep its own. */
    @Nullable
    public static Pose3d physicalPreview(ClientSubLevel child, float tick) {
        // Applies only while the editor is open, to the physical sub-level of the bearing being
        // edited, and only when the screen supplies a preview.
        CustomBearingScreen screen = editor();
        CustomBearingEntity bearing = screen == null ? null : screen.getMenu().bearing();
        if (bearing == null || bearing.physical() != child)
            return null;
        CustomBearingSettings preview = screen.preview();
        if (preview == null) {
            return null;
        }
        Pose3d pose = new Pose3d(child.logicalPose());
        // A parent equal to the child itself is ignored, so the pose is never composed with its
        // own render pose.
        ClientSubLevel parent = bearing.parent() instanceof ClientSubLevel client && client != child ? client : null;
        Pose3dc parentPose = parent == null ? null : parent.renderPose(tick);
        // Offset from the physical child's root to the assembly root.
        Vec3 physicalOffset = Vec3.atLowerCornerOf(bearing.assemblyRoot()
                .subtract(bearing.physicalRoot(child)));
        Vec3 pivot = bearing.cell().getCenter();
        // `structure` is the child's rotation point, shifted from the physical root to the
        // assembly root, expressed relative to the bearing cell's center.
        Vec3 structure = CustomBearingSettings.vec(pose.rotationPoint()).add(physicalOffset).subtract(pivot);
        // While the slider still equals the saved angle, the live render angle is used, so the
        // preview keeps following the bearing's motion. Any other slider value is shown as-is.
        double sliderAngle = preview.angle() == bearing.settings().angle()
                ? bearing.renderAngle(tick) : preview.angle();
        Quaterniond west = preview.structureRotation(bearing.facing(), sliderAngle);
        // The structure offset is transformed by the previewed settings and re-anchored at the
        // pivot, giving the child's position in the bearing's local frame.
        pose.position().set(CustomBearingSettings.vector(
                preview.transform(structure, bearing.facing(), west).add(pivot)));
        pose.orientation().set(west);
        // With a parent, position and orientation are carried into the parent's render pose.
        // `premul` applies the parent's orientation on the left of the child's.
        if (parentPose != null) {
            parentPose.transformPosition(pose.position());
            pose.orientation().premul(parentPose.orientation());
        }
        return pose;
    }

    /** Renders the bearing block at the bearing's center and mounting rotation. */
    private static final class BearingRenderer extends EntityRenderer<CustomBearingEntity> {
        BearingRenderer(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public ResourceLocation getTextureLocation(CustomBearingEntity entity) {
            return TextureAtlas.LOCATION_BLOCKS;
        }

        @Override
        public void render(CustomBearingEntity entity, float yaw, float tick, PoseStack pose,
                MultiBufferSource buffers, int light) {
            // A bearing whose parent has not resolved on the client is not drawn.
            if (entity.hasParent() && entity.parent() == null) {
                return;
            }
            Minecraft mc = Minecraft.getInstance();
            // Inside a sub-level the block sits at its cell center with only the mounting
            // rotation. Otherwise it uses the interpolated world center and world rotation.
            boolean plot = Sable.HELPER.getContaining(entity) != null;
            Vec3 anchor = plot
                    ? entity.cell().getCenter()
                    : entity.worldCenter(tick);
            Vec3 interpolated = new Vec3(entity.xOld, entity.yOld, entity.zOld).lerp(entity.position(), tick);
            pose.pushPose();
            // The incoming pose is already at the entity's interpolated position. Shifting by
            // anchor minus that position moves the origin onto the anchor.
            pose.translate(anchor.x - interpolated.x, anchor.y - interpolated.y, anchor.z - interpolated.z);
            var rotation = plot ? CustomBearingSettings.mountingRotation(entity.facing())
                    : entity.worldRotation(tick);
            pose.mulPose(new Quaternionf(rotation));
            CustomBearingScreen screen = editor();
            // While this bearing is being edited, the screen's hide toggle overrides the saved
            // setting, so the change shows before it is applied.
            boolean hidden = screen != null && screen.getMenu().bearing() == entity
                    ? screen.isBearingHidden() : entity.settings().hidden();
            if (!hidden) {
                pose.pushPose();
                // Center the block model on the pivot.
                pose.translate(-0.5, -0.5, -0.5);
                mc.getBlockRenderer().renderSingleBlock(CustomBearings.BLOCK.get().defaultBlockState(), pose,
                        buffers, light, OverlayTexture.NO_OVERLAY, ModelData.EMPTY, null);
                pose.popPose();
            }
            pose.popPose();
        }
    }

    /** Contraption renderer that shows the editor's preview settings while the bearing is being edited. */
    private static final class BearingContraptionRenderer
            extends ContraptionEntityRenderer<CustomBearingContraption> {
        BearingContraptionRenderer(EntityRendererProvider.Context context) {
            super(context);
        }

        @Nullable
        private CustomBearingSettings preview(CustomBearingContraption entity) {
            CustomBearingScreen screen = editor();
            CustomBearingEntity bearing = screen == null ? null : screen.getMenu().bearing();
            // A preview exists only for the contraption that is the edited bearing's dynamic
            // entity; all others render normally.
            return bearing != null && bearing.dynamic() == entity ? screen.preview() : null;
        }

        @Override
        public boolean shouldRender(CustomBearingContraption entity, Frustum camera,
                double x, double y, double z) {
            // If the base check declines, a previewed contraption is still drawn when its
            // contraption exists and the entity is alive or stale and ready for render.
            return super.shouldRender(entity, camera, x, y, z)
                    || entity.getContraption() != null
                    && entity.isAliveOrStale() && entity.isReadyForRender() && preview(entity) != null;
        }

        @Override
        public void render(CustomBearingContraption entity, float yaw, float tick,
                PoseStack pose, MultiBufferSource buffers, int light) {
            // The preview override applies only for this render pass.
            entity.setRenderOverride(preview(entity));
            try {
                renderStructure(entity, yaw, tick, pose, buffers, light);
            } finally {
                // Clearing in `finally` keeps the override from outliving this pass even if
                // rendering throws.
                entity.setRenderOverride(null);
            }
        }

        private void renderStructure(CustomBearingContraption entity, float yaw, float tick,
                PoseStack pose, MultiBufferSource buffers, int light) {
            Contraption contraption = entity.getContraption();
            // When the level supports visualization, each non-empty chunk layer buffer is drawn
            // here. Buffers get the entity's local transforms and take light from the level
            // through the entity model matrix.
            if (contraption != null && VisualizationManager.supportsVisualization(entity.level())) {
                float partialTick = AnimationTickHolder.getPartialTicks();
                PoseStack matrices = new PoseStack();
                entity.applyLocalTransforms(matrices, partialTick);
                Matrix4f model = new Matrix4f();
                ContraptionMatrices.translateToEntity(model, entity, partialTick);
                var world = contraption.getOrCreateClientContraptionLazy().getRenderLevel();
                for (var layer : RenderType.chunkBufferLayers()) {
                    var buffer = getBuffer(contraption, world, layer);
                    if (!buffer.isEmpty()) {
                        buffer.transform(matrices)
                                .useLevelLight(entity.level(), model)
                                .renderInto(pose, buffers.getBuffer(layer));
                    }
                }
            }
            // The base renderer runs in every case, after any layer buffers above.
            super.render(entity, yaw, tick, pose, buffers, light);
        }
    }
}
