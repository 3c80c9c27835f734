/*
 * Carries a snapshot of the global fire control configuration, an NBT compound plus an editable
 * flag, to FireControlSettings.receiveSnapshot. The outer record owns the data, the codec and the
 * handler. Each nested record wraps the same record under its own payload id, reusing the outer
 * codec and delegating to the outer handler. As a result, any of these ids yields identical bytes
 * and applies the snapshot the same way.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.config.FireControlSettings;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * values holds the configuration as NBT, and editable is passed to receiveSnapshot unchanged.
 */
public record FireControlConfigStatePayload(CompoundTag values, boolean editable) implements CustomPacketPayload {
  /**
   * Payloads are matched to this type by this namespace and path, so both ends must use the same
   * id.
   */
  public static final CustomPacketPayload.Type<FireControlConfigStatePayload> TYPE =
      new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "global_config_state"));
  /**
   * The compound is written before the boolean, and the decoder reads them in the same order.
   * readNbt can return null, and requireNonNull turns that into a NullPointerException instead of
   * a payload with null values.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, FireControlConfigStatePayload> STREAM_CODEC =
      StreamCodec.of((buffer, payload) -> { buffer.writeNbt(payload.values); buffer.writeBoolean(payload.editable); },
          buffer -> new FireControlConfigStatePayload(Objects.requireNonNull(buffer.readNbt()), buffer.readBoolean()));

  /**
   * enqueueWork defers receiveSnapshot to the game's main thread rather than running it on the
   * network thread that calls handle.
   */
  public static void handle(FireControlConfigStatePayload payload, IPayloadContext context) {
    context.enqueueWork(() -> FireControlSettings.receiveSnapshot(payload.values, payload.editable));
  }

  @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

  /**
   * Sent under the global_config_state_v3 id; the encoded content is the same as the outer
   * payload's.
   */
  public record WithArmorLimits(FireControlConfigStatePayload state) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<WithArmorLimits> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "global_config_state_v3"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WithArmorLimits> STREAM_CODEC =
        FireControlConfigStatePayload.STREAM_CODEC.map(WithArmorLimits::new, WithArmorLimits::state);
    /**
     * Delegates, so the snapshot is still applied through enqueueWork.
     */
    public static void handle(WithArmorLimits payload, IPayloadContext context) {
      FireControlConfigStatePayload.handle(payload.state, context);
    }
    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
  }

  /**
   * Same wrapper pattern under the global_config_state_v2 id.
   */
  public record WithMissileSmoke(FireControlConfigStatePayload state) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<WithMissileSmoke> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "global_config_state_v2"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WithMissileSmoke> STREAM_CODEC =
        FireControlConfigStatePayload.STREAM_CODEC.map(WithMissileSmoke::new, WithMissileSmoke::state);
    public static void handle(WithMissileSmoke payload, IPayloadContext context) {
      FireControlConfigStatePayload.handle(payload.state, context);
    }
    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
  }

  /**
   * Same wrapper pattern under the global_config_state_v4 id.
   */
  public record WithArmorBoreLimit(FireControlConfigStatePayload state) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<WithArmorBoreLimit> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "global_config_state_v4"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WithArmorBoreLimit> STREAM_CODEC =
        FireControlConfigStatePayload.STREAM_CODEC.map(WithArmorBoreLimit::new, WithArmorBoreLimit::state);
    public static void handle(WithArmorBoreLimit payload, IPayloadContext context) {
      FireControlConfigStatePayload.handle(payload.state, context);
    }
    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
  }

  /**
   * Same wrapper pattern under the global_config_state_v5 id.
   */
  public record WithWeaponBlockDamage(FireControlConfigStatePayload state) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<WithWeaponBlockDamage> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "global_config_state_v5"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WithWeaponBlockDamage> STREAM_CODEC =
        FireControlConfigStatePayload.STREAM_CODEC.map(WithWeaponBlockDamage::new, WithWeaponBlockDamage::state);
    public static void handle(WithWeaponBlockDamage payload, IPayloadContext context) {
      FireControlConfigStatePayload.handle(payload.state, context);
    }
    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
  }

  /**
   * Same wrapper pattern under the global_config_state_v6 id.
   */
  public record WithAirToAirHitEffect(FireControlConfigStatePayload state) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<WithAirToAirHitEffect> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "global_config_state_v6"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WithAirToAirHitEffect> STREAM_CODEC =
        FireControlConfigStatePayload.STREAM_CODEC.map(WithAirToAirHitEffect::new, WithAirToAirHitEffect::state);
    public static void handle(WithAirToAirHitEffect payload, IPayloadContext context) {
      FireControlConfigStatePayload.handle(payload.state, context);
    }
    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
  }
}
