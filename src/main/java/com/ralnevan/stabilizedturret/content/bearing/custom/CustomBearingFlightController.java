/*
 * Adapts a custom bearing to the flight-control flap-bearing interface. It registers its
 * constructor as the bearing's flight controller and installs the overlay lookup that resolves a
 * level position to that bearing's controller. Sail coefficients pushed in by the flight computer
 * are held in one shared AssembledSailCommand, which is read back per cell and cleared when
 * control is released. Flap geometry is sampled in one of two ways. For a kinematic contraption,
 * each collected surface is rotated about the bearing center. For a physical sub-level, its lift
 * providers and symmetric integrated sails are gathered and mapped into the parent's frame.
 */
package com.ralnevan.stabilizedturret.content.bearing.custom;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.block.IntegratedSailBlock;
import ace.flight.block.IntegratedSailBlockEntity;
import ace.flight.compat.ActuatorLinkOwner;
import ace.flight.compat.FlapBearingLinks;
import ace.flight.item.FlightControlToolGunItem;
import ace.flight.neoforge.compat.ContraptionFlapSurfaces;
import ace.flight.physics.AssembledSailCommand;
import ace.flight.physics.IntegratedFlapAerodynamics;
import ace.flight.physics.IntegratedSailMode;
import ace.flight.physics.MountedFlapGeometry;

import dev.ryanhcode.sable.api.block.BlockSubLevelLiftProvider;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;

final class CustomBearingFlightController extends CustomBearingController implements IFCCFlapBearing {
    /**
     * Shared by the setter, the getter and controlReleased. Both the setter and the getter pass it
     * the current dynamic contraption and the current physics step along with their own values or
     * cell.
     */
    private final AssembledSailCommand coefficients = new AssembledSailCommand();

    private CustomBearingFlightController(BlockPos position, BlockState state) {
        super(position, state);
    }

    /**
     * Registers this class as the flight-control factory with CustomBearings. The overlay lookup
     * returns null when no custom bearing sits at the position, and that bearing's controller
     * otherwise.
     */
    static void install() {
        CustomBearings.installFlightControl(CustomBearingFlightController::new);
        FlapBearingLinks.setOverlayLookup((level, position) -> {
            CustomBearingEntity bearing = CustomBearings.at(level, position);
            return bearing == null ? null : bearing.controller();
        });
    }

    /**
     * Only a FlightControlToolGunItem in hand takes the click. Any other item returns PASS,
     * leaving the interaction to the caller.
     */
    static InteractionResult useToolGun(UseOnContext context, CustomBearingController clicked) {
        return context.getItemInHand().getItem() instanceof FlightControlToolGunItem gun
                ? gun.useOnBearing(context, clicked)
                : InteractionResult.PASS;
    }

    @Override void maintainOwner() { ActuatorLinkOwner.maintain(this); }
    @Override void detach() { FlapBearingLinks.detach(level, worldPosition, this); }
    /**
     * Releasing control discards every coefficient stored by setFCCAssembledSailCoefficients.
     */
    @Override void controlReleased() { coefficients.clear(); }

    @Override public boolean setFCCAssembledSailCoefficients(Map<Long,Double> values) {
        return coefficients.publish(bearing.dynamic(), AssembledSailCommand.step(SubLevelPhysicsSystem.get(level)), values);
    }

    @Override public double getFCCAssembledSailCoefficient(long cell) {
        // Also passes isFCCFlapControlActive(), so the stored command is told whether flap control
        // is live when answering for one cell.
        return coefficients.coefficient(bearing.dynamic(), AssembledSailCommand.step(SubLevelPhysicsSystem.get(level)), cell, isFCCFlapControlActive());
    }

    @Override public List<FlapSurface> getFCCFlapSurfaces() {
        // Samples at partialTicks 1.0, the pose at the end of the current tick. A null result
        // becomes an empty list rather than null.
        FlapGeometry geometry = sampleFCCFlapGeometry(1.0);
        return geometry == null ? List.of() : geometry.surfaces();
    }

    @Override
    public FlapGeometry sampleFCCFlapGeometry(double partialTicks) {
        // An unassembled bearing has no geometry; callers receive null.
        if (!isFCCFlapBearingAssembled()) return null;
        CustomBearingContraption contraption = bearing.dynamic();
        if (contraption != null && contraption.getContraption() != null) {
            double angle = contraption.getAngle((float) partialTicks);
            CustomBearingSettings settings = bearing.settings();
            Quaterniond rotation = settings.structureRotation(bearing.facing(), angle);
            Vec3 bearingCenter = Vec3.atCenterOf(worldPosition);
            Vec3 assemblyRoot = Vec3.atLowerCornerOf(bearing.assemblyRoot());
            List<FlapSurface> surfaces = new ArrayList<>();
            // Each surface moves from contraption-local space into world space. Its cell center
            // plus the assembly root gives its world center, and subtracting the bearing center
            // gives an offset that settings.transform rotates. For example, local (0,0,0), root
            // (10,64,10) and bearing (10,63,10) give (10.5,64.5,10.5) minus (10.5,63.5,10.5) =
            // (0,1,0). The bearing center is added back afterwards, and the normal is turned by
            // the same rotation.
            for (ContraptionFlapSurfaces.Local surface : ContraptionFlapSurfaces.collect(contraption.getContraption(), true)) {
                Vec3 displacement = Vec3.atCenterOf(surface.localPos()).add(assemblyRoot).subtract(bearingCenter);
                displacement = settings.transform(displacement, bearing.facing(), rotation);
                surfaces.add(new FlapSurface(surface.localPos(), surface.blockId(), displacement.add(bearingCenter),
                        CustomBearingSettings.rotate(surface.localNormal(), rotation),
                        surface.parallelDragScalar(), surface.directionlessDragScalar(), null, surface.integrated()));
            }
            return new FlapGeometry(angle, getFCCFlapRotationAxis(), getFCCFlapRotationAnchor(), surfaces);
        }
        // With no kinematic contraption, falls back to a physical sub-level if the bearing has
        // one; otherwise there is nothing to sample.
        if (bearing.physical() instanceof SubLevel structure) return samplePhysical(structure);
        return null;
    }

    private FlapGeometry samplePhysical(SubLevel structure) {
        // A bearing that expects a parent which cannot be resolved yields no geometry, rather than
        // being mapped against a default pose.
        if (bearing.hasParent() && bearing.parent() == null) return null;
        double angle = bearing.assembly.physicalAngle(structure);
        List<FlapSurface> surfaces = new ArrayList<>();
        // Lift providers are only read from a server sub-level, so on the client only integrated
        // sails contribute surfaces.
        if (structure instanceof ServerSubLevel serverStructure)
            for (var context : serverStructure.getPlot().getLiftProviders()) {
                Block block = context.state().getBlock();
                if (block instanceof BlockSubLevelLiftProvider provider)
                    surfaces.add(new FlapSurface(context.pos(), BuiltInRegistries.BLOCK.getKey(block),
                            Vec3.atCenterOf(context.pos()), context.dir(), provider.sable$getParallelDragScalar(),
                            provider.sable$getDirectionlessDragScalar()));
            }
        // Only sails that are not removed, are enabled by default and are in SYMMETRIC mode are
        // added. They get zero drag scalars, aerodynamics from their tier, and a normal taken from
        // their FACING property.
        for (var actor : structure.getPlot().getBlockEntityActors())
            if (actor instanceof IntegratedSailBlockEntity sail && !sail.isRemoved() && sail.getDefaultEnabled()
                    && sail.getMode() == IntegratedSailMode.SYMMETRIC) {
                BlockState state = sail.getBlockState();
                surfaces.add(new FlapSurface(sail.getBlockPos(), BuiltInRegistries.BLOCK.getKey(state.getBlock()),
                        Vec3.atCenterOf(sail.getBlockPos()), Vec3.atLowerCornerOf(state.getValue(IntegratedSailBlock.FACING).getNormal()),
                        0.0, 0.0, null, new IntegratedFlapAerodynamics(sail.tier())));
            }
        // If pose mapping throws IllegalArgumentException, this sample yields null instead of
        // partial geometry.
        try {
            SubLevel parent = bearing.parent();
            // The local geometry uses a fixed x axis and a zero anchor only to carry the surfaces
            // through toParent. Only the mapped surfaces are kept, and the bearing's own axis and
            // anchor replace the others. Without a parent, a default Pose3d is used.
            FlapGeometry local = new FlapGeometry(angle, new Vec3(1.0, 0.0, 0.0), Vec3.ZERO, surfaces);
            FlapGeometry world = MountedFlapGeometry.toParent(local, structure.logicalPose(), parent == null ? new Pose3d() : parent.logicalPose());
            return new FlapGeometry(angle, getFCCFlapRotationAxis(), getFCCFlapRotationAnchor(), world.surfaces());
        } catch (IllegalArgumentException unstablePose) { return null; }
    }
}
