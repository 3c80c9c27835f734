package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.tiger.TigerIEngineBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = KineticBlockEntity.class, remap = false)
public abstract class TigerIKineticPortMixin {
    @Inject(method = "setSource", at = @At("HEAD"), cancellable = true)
    private void tigerI$sourcePort(BlockPos source, CallbackInfo ci) {
        KineticBlockEntity node = (KineticBlockEntity) (Object) this;
        // Sources are only rewired on the server; the client and levelless entities keep Create's
        // default behaviour.
        if (node.getLevel() == null || node.getLevel().isClientSide) return;
        if (!(TigerIEngineBlockEntity.resolvePortSource(node.getLevel(), source, node.getBlockPos())
                instanceof TigerIEngineBlockEntity.Port port)) return;
        // These three assignments stand in for the cancelled setSource: store the position, join
        // the port's network and take its sequence context.
        node.source = source;
        node.setNetwork(port.network);
        node.sequenceContext = port.sequenceContext;
        ci.cancel();
    }

    @Inject(method = "validateKinetics", at = @At("HEAD"), cancellable = true)
    private void tigerI$validatePort(CallbackInfo ci) {
        KineticBlockEntity node = (KineticBlockEntity) (Object) this;
        // Nodes without a source or network, or whose source chunk is not loaded, get the normal
        // validation.
        if (!node.hasSource() || !node.hasNetwork() || !node.getLevel().isLoaded(node.source)) return;
        if (!(TigerIEngineBlockEntity.resolvePortSource(node.getLevel(), node.source, node.getBlockPos())
                instanceof TigerIEngineBlockEntity.Port port)) return;
        // At a theoretical speed of exactly zero the original validateKinetics runs as usual; at
        // any other speed it is cancelled for this node.
        if (port.getTheoreticalSpeed() != 0.0F) ci.cancel();
    }
}
