package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.tiger.TigerIEngineBlockEntity;
import com.simibubi.create.content.kinetics.RotationPropagator;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RotationPropagator.class, remap = false)
public abstract class TigerIRotationPortMixin {
    @Inject(method = "getPotentialNeighbourLocations", at = @At("HEAD"), cancellable = true)
    private static void tigerI$oneSide(KineticBlockEntity node, CallbackInfoReturnable<List<BlockPos>> ci) {
        if (node instanceof TigerIEngineBlockEntity.Port port) {
            // For example, a port at (0, 64, 0) with output EAST reports only (1, 64, 0).
            ci.setReturnValue(List.of(port.getBlockPos().relative(port.output)));
            return;
        }
        // An empty list means rotation never spreads outward from a non-port engine block entity.
        if (node instanceof TigerIEngineBlockEntity) ci.setReturnValue(List.of());
    }

    @Inject(method = "findConnectedNeighbour", at = @At("HEAD"), cancellable = true)
    private static void tigerI$neighbourPort(KineticBlockEntity node, BlockPos pos,
                                             CallbackInfoReturnable<KineticBlockEntity> ci) {
        // Positions that are not an engine control part fall through to Create's normal neighbour
        // lookup.
        if (!(node.getLevel().getBlockEntity(pos) instanceof TigerIEngineBlockEntity engine)
                || !engine.isControlPart()) return;
        // Connection is accepted in either direction, node to port or port to node; otherwise null
        // means no connected neighbour.
        if (!(TigerIEngineBlockEntity.resolvePortSource(node.getLevel(), pos, node.getBlockPos())
                instanceof TigerIEngineBlockEntity.Port port) || !(RotationPropagator.isConnected(node, port)
                || RotationPropagator.isConnected(port, node))) {
            ci.setReturnValue(null);
            return;
        }
        ci.setReturnValue(port);
    }
}
