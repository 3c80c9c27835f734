/*
 * Carries the left and right mounted heavy machine gun attachments of one contraption entity,
 * keyed by that entity's id. The sender builds it with from, which reads both sides from the
 * carrier. STREAM_CODEC writes the id and then each side through writeAttachment, and read decodes
 * them in the same order. handle does not apply the update directly: it queues
 * ClientPayloadHandlers.handleMountedHeavyMachineGunSync on the context's work queue, so it runs
 * on that thread rather than the network thread.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.client.ClientPayloadHandlers;
import com.ralnevan.stabilizedturret.compat.mianbao.MountedHeavyMachineGunCarrier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

public record MountedHeavyMachineGunSyncPayload(
        int entityId,
        @Nullable MountedHeavyMachineGunCarrier.Attachment left,
        @Nullable MountedHeavyMachineGunCarrier.Attachment right
) implements CustomPacketPayload {
    public static final Type<MountedHeavyMachineGunSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "mounted_heavy_machine_gun_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MountedHeavyMachineGunSyncPayload> STREAM_CODEC =
            StreamCodec.of(MountedHeavyMachineGunSyncPayload::write, MountedHeavyMachineGunSyncPayload::read);

    /**
     * Takes the contraption's network id and both sides' attachments. A side for which the carrier
     * returns null stays null and is encoded as an absent flag.
     */
    public static MountedHeavyMachineGunSyncPayload from(PitchOrientedContraptionEntity contraption, MountedHeavyMachineGunCarrier carrier) {
        return new MountedHeavyMachineGunSyncPayload(
                contraption.getId(),
                carrier.createFireControl$getMountedHeavyMachineGun(MountedHeavyMachineGunCarrier.Side.LEFT),
                carrier.createFireControl$getMountedHeavyMachineGun(MountedHeavyMachineGunCarrier.Side.RIGHT)
        );
    }

    private static void write(RegistryFriendlyByteBuf buffer, MountedHeavyMachineGunSyncPayload payload) {
        buffer.writeVarInt(payload.entityId);
        writeAttachment(buffer, payload.left);
        writeAttachment(buffer, payload.right);
    }

    /**
     * Java evaluates constructor arguments left to right. The first readAttachment call therefore
     * fills the left side and the second the right, matching the order write used.
     */
    private static MountedHeavyMachineGunSyncPayload read(RegistryFriendlyByteBuf buffer) {
        return new MountedHeavyMachineGunSyncPayload(
                buffer.readVarInt(),
                readAttachment(buffer),
                readAttachment(buffer)
        );
    }

    /**
     * Each attachment is preceded by a presence flag, so a null side costs one byte; when the flag
     * is false, no anchor or spacing follows.
     */
    private static void writeAttachment(RegistryFriendlyByteBuf buffer, @Nullable MountedHeavyMachineGunCarrier.Attachment attachment) {
        buffer.writeBoolean(attachment != null);
        if (attachment == null) {
            return;
        }
        buffer.writeBlockPos(attachment.anchor());
        // Only the low 8 bits go on the wire and readByte sign-extends them, so spacingPixels
        // round-trips unchanged only within -128 to 127.
        buffer.writeByte(attachment.spacingPixels());
    }

    @Nullable
    private static MountedHeavyMachineGunCarrier.Attachment readAttachment(RegistryFriendlyByteBuf buffer) {
        if (!buffer.readBoolean()) {
            return null;
        }
        BlockPos anchor = buffer.readBlockPos();
        return new MountedHeavyMachineGunCarrier.Attachment(anchor, buffer.readByte());
    }

    public static void handle(MountedHeavyMachineGunSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientPayloadHandlers.handleMountedHeavyMachineGunSync(payload));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
