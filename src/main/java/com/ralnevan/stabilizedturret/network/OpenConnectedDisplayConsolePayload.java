/*
 * Carries what the console-opening client handler receives: the console's position and optional
 * sub-level id, the display's update tag, the radar origin and the display's horizontal world
 * position. from gathers these from the console and display block entities. The codec writes them
 * in a fixed order, with the NBT between the id and the doubles. handle forwards the payload to
 * ClientPayloadHandlers.openConnectedDisplayConsole on the context's work queue when running on
 * the client.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.client.ClientPayloadHandlers;
import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayBlockEntity;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayConsoleBlockEntity;

import dev.ryanhcode.sable.Sable;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

public record OpenConnectedDisplayConsolePayload(
        BlockPos consolePos,
        @Nullable UUID consoleSubLevelId,
        CompoundTag displayState,
        double radarX,
        double radarY,
        double radarZ,
        double displayX,
        double displayZ
) implements CustomPacketPayload {
    public static final Type<OpenConnectedDisplayConsolePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "open_connected_display_console"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenConnectedDisplayConsolePayload> STREAM_CODEC =
            StreamCodec.of(OpenConnectedDisplayConsolePayload::write, OpenConnectedDisplayConsolePayload::read);

    /**
     * display.getLevel() is dereferenced for registryAccess, and console.getLevel() is passed to
     * BindingRef.capture, so both block entities need a level when this is called.
     */
    public static OpenConnectedDisplayConsolePayload from(ConnectedDisplayConsoleBlockEntity console, ConnectedDisplayBlockEntity display) {
        var consoleRef = BindingRef.capture(console.getLevel(), console.getBlockPos());
        var radar = display.getRadarWorldOrigin();
        // The display's block centre is passed through Sable's projectOutOfSubLevel. Only the x
        // and z of the result are kept in the payload; the y is discarded.
        var displayWorld = Sable.HELPER.projectOutOfSubLevel(display.getLevel(),
                Vec3.atCenterOf(display.getBlockPos()));
        // The display's update tag, built with the level's registry access, is sent whole as the
        // displayState compound.
        var displayState = display.getUpdateTag(display.getLevel().registryAccess());
        return new OpenConnectedDisplayConsolePayload(
                console.getBlockPos(),
                consoleRef.subLevelId(),
                displayState,
                radar.x,
                radar.y,
                radar.z,
                displayWorld.x,
                displayWorld.z
        );
    }

    private static void write(RegistryFriendlyByteBuf buffer, OpenConnectedDisplayConsolePayload payload) {
        buffer.writeBlockPos(payload.consolePos);
        buffer.writeBoolean(payload.consoleSubLevelId != null);
        // An absent console sub-level id is encoded as a false flag with no UUID following.
        if (payload.consoleSubLevelId != null) buffer.writeUUID(payload.consoleSubLevelId);
        buffer.writeNbt(payload.displayState);
        buffer.writeDouble(payload.radarX);
        buffer.writeDouble(payload.radarY);
        buffer.writeDouble(payload.radarZ);
        buffer.writeDouble(payload.displayX);
        buffer.writeDouble(payload.displayZ);
    }

    private static OpenConnectedDisplayConsolePayload read(RegistryFriendlyByteBuf buffer) {
        var pos = buffer.readBlockPos();
        var subLevelId = buffer.readBoolean() ? buffer.readUUID() : null;
        // readNbt can yield null, which is replaced by an empty CompoundTag so that displayState
        // is never null after decoding.
        var displayState = buffer.readNbt();
        return new OpenConnectedDisplayConsolePayload(
                pos,
                subLevelId,
                displayState == null ? new CompoundTag() : displayState,
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble()
        );
    }

    public static void handle(OpenConnectedDisplayConsolePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist == Dist.CLIENT) {
                ClientPayloadHandlers.openConnectedDisplayConsole(payload);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
