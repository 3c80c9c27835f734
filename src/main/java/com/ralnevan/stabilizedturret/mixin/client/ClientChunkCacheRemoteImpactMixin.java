/*
 * Serves chunks held by RemoteImpactRenderManager from the client chunk cache, keeping them apart
 * from the vanilla chunk storage. Each injection runs at the head of a ClientChunkCache method,
 * and vanilla behaviour is replaced only when the manager answers for those coordinates; otherwise
 * the original method runs unchanged. Lookups ask the manager first. Incoming chunk packets go to
 * the manager when it asks to capture them. Biome updates and drops are absorbed for chunks the
 * manager handles. The loaded-chunk count adds the manager's chunks to the vanilla total.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.RemoteImpactRenderManager;

import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientChunkCache.class)
public abstract class ClientChunkCacheRemoteImpactMixin {

    @Shadow
    @Final
    ClientLevel level;

    @Inject(method = "getChunk", at = @At("HEAD"), cancellable = true)
    private void stabilizedTurret$getRemoteImpactChunk(int chunkX, int chunkZ, ChunkStatus status, boolean create,
            CallbackInfoReturnable<LevelChunk> cir) {
        // A non-null chunk from the manager takes precedence over anything in the vanilla cache at
        // these coordinates, whatever status or create flag was requested.
        LevelChunk remote = RemoteImpactRenderManager.getChunk(chunkX, chunkZ);
        if (remote != null) {
            cir.setReturnValue(remote);
        }
    }

    @Inject(method = "replaceWithPacketData", at = @At("HEAD"), cancellable = true)
    private void stabilizedTurret$acceptRemoteImpactChunk(int chunkX, int chunkZ, FriendlyByteBuf data,
            CompoundTag heightmaps, Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities,
            CallbackInfoReturnable<LevelChunk> cir) {
        // Coordinates the manager does not want to capture fall through to vanilla packet handling
        // untouched.
        if (!RemoteImpactRenderManager.shouldCaptureChunk(chunkX, chunkZ)) {
            return;
        }
        LevelChunk chunk = RemoteImpactRenderManager.replaceChunk(level, chunkX, chunkZ, data, heightmaps,
                blockEntities);
        // If replaceChunk returns null even for captured coordinates, the vanilla method still
        // runs on the packet.
        if (chunk != null) {
            cir.setReturnValue(chunk);
        }
    }

    @Inject(method = "replaceBiomes", at = @At("HEAD"), cancellable = true)
    private void stabilizedTurret$replaceRemoteImpactBiomes(int chunkX, int chunkZ, FriendlyByteBuf data,
            CallbackInfo ci) {
        // The boolean says whether the manager applied the biome data itself; only then is the
        // vanilla update skipped.
        if (RemoteImpactRenderManager.replaceBiomes(chunkX, chunkZ, data)) {
            ci.cancel();
        }
    }

    @Inject(method = "drop", at = @At("HEAD"), cancellable = true)
    private void stabilizedTurret$dropRemoteImpactChunk(ChunkPos position, CallbackInfo ci) {
        // A true result means the manager handled this position, so the vanilla drop does not run
        // for it.
        if (RemoteImpactRenderManager.dropChunk(position)) {
            ci.cancel();
        }
    }

    @Inject(method = "getLoadedChunksCount", at = @At("RETURN"), cancellable = true)
    private void stabilizedTurret$countRemoteImpactChunks(CallbackInfoReturnable<Integer> cir) {
        // Injected at RETURN so the vanilla count is already computed; for example, 400 vanilla
        // chunks plus 9 manager chunks reports 409.
        cir.setReturnValue(cir.getReturnValue() + RemoteImpactRenderManager.remoteChunkCount());
    }
}
