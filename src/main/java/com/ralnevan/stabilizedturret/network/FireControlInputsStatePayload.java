/*
 * Delivers the fire control input state for one block position, as an NBT compound plus an
 * accepted flag, to the client-side handler on the main thread.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.client.ClientPayloadHandlers;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FireControlInputsStatePayload(BlockPos pos, CompoundTag state, boolean accepted) implements CustomPacketPayload {
  public static final CustomPacketPayload.Type<FireControlInputsStatePayload> TYPE =
      new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "fire_control_inputs_state"));
  /**
   * Encodes the position, then the NBT, then the flag, and decodes them in that order. A null
   * compound is rejected with a NullPointerException.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, FireControlInputsStatePayload> STREAM_CODEC = StreamCodec.of(
      (b, p) -> { b.writeBlockPos(p.pos); b.writeNbt(p.state); b.writeBoolean(p.accepted); },
      b -> new FireControlInputsStatePayload(b.readBlockPos(), Objects.requireNonNull(b.readNbt()), b.readBoolean()));

  /**
   * The work runs on the main thread, and the dist check means ClientPayloadHandlers is called
   * only on a physical client; anywhere else the payload is ignored.
   */
  public static void handle(FireControlInputsStatePayload payload, IPayloadContext context) {
    context.enqueueWork(() -> {
      if (FMLEnvironment.dist == Dist.CLIENT) ClientPayloadHandlers.handleFireControlInputs(payload);
    });
  }
  @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
