/*
 * Replays a detonation's delayed visuals on the client. The profile byte and the seed are the same
 * ones the server uses, so both sides derive identical randomised timings. The payload carries a
 * position and two flags for initial effects and close-player effects. handle forwards it to
 * ClientPayloadHandlers on the client. visualDurationTicks is a pure function of profile and seed
 * that either side can call.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.client.ClientPayloadHandlers;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 让客户端使用与服务端相同的 profile 和 seed 完成延迟视觉。
 */
public record MianbaoDetonationVisualPayload(
        byte profile,
        double x,
        double y,
        double z,
        long seed,
        boolean initialEffects,
        boolean closePlayerEffects
) implements CustomPacketPayload {
    /**
     * Profile codes sent as a single byte. Any value outside 0–4 falls into the default branch of
     * visualDurationTicks.
     */
    public static final byte BOMB = 0;
    public static final byte GROUND = 1;
    public static final byte LITTLE_BOMB = 2;
    public static final byte NUCLEAR = 3;
    public static final byte BALLISTIC_NUCLEAR = 4;
    /** Schedule 和 visual duration 共用的固定 mask。 */
    public static final long SCHEDULE_SEED_XOR = 0x6A09E667F3BCC909L;
    /**
     * Both nuclear profiles use this fixed duration regardless of seed.
     */
    private static final int NUCLEAR_VISUAL_DURATION_TICKS = 2200;

    public static final Type<MianbaoDetonationVisualPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_fire_control", "mianbao_detonation_visual"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MianbaoDetonationVisualPayload> STREAM_CODEC =
            StreamCodec.of(MianbaoDetonationVisualPayload::write, MianbaoDetonationVisualPayload::read);

    private static void write(RegistryFriendlyByteBuf buffer, MianbaoDetonationVisualPayload payload) {
        buffer.writeByte(payload.profile);
        buffer.writeDouble(payload.x);
        buffer.writeDouble(payload.y);
        buffer.writeDouble(payload.z);
        buffer.writeLong(payload.seed);
        buffer.writeBoolean(payload.initialEffects);
        buffer.writeBoolean(payload.closePlayerEffects);
    }

    private static MianbaoDetonationVisualPayload read(RegistryFriendlyByteBuf buffer) {
        return new MianbaoDetonationVisualPayload(buffer.readByte(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readLong(), buffer.readBoolean(), buffer.readBoolean());
    }

    public static void handle(MianbaoDetonationVisualPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist == Dist.CLIENT) ClientPayloadHandlers.handleMianbaoDetonationVisual(payload);
        });
    }

    /** 由 profile 和 seed 推算视觉持续时间（tick）。 */
    public static int visualDurationTicks(byte profile, long seed) {
        // For BOMB and GROUND, a RandomSource seeded with seed XOR SCHEDULE_SEED_XOR decides
        // everything, so the same seed always gives the same result. Half the time it yields 1.
        // Otherwise the first event falls at 320–380 ticks, events repeat every 18–22 ticks, and
        // there are 35–40 of them. The result runs from the first event to the last. For example,
        // first = 340, interval = 20 and count = 36 give 340 + 35 × 20 = 1040. The range is 932 to
        // 1238.
        return switch (profile) {
            case NUCLEAR, BALLISTIC_NUCLEAR -> NUCLEAR_VISUAL_DURATION_TICKS;
            case BOMB, GROUND -> {
                var plan = RandomSource.create(seed ^ SCHEDULE_SEED_XOR);
                // The call order on plan (nextBoolean, then three nextInt calls) is part of the
                // contract. Reordering or adding draws changes every derived duration.
                if (!plan.nextBoolean()) yield 1;
                int first = 320 + plan.nextInt(61);
                int interval = 18 + plan.nextInt(5);
                int count = 35 + plan.nextInt(6);
                yield first + (count - 1) * interval;
            }
            case LITTLE_BOMB -> 1;
            default -> 1;
        };
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
