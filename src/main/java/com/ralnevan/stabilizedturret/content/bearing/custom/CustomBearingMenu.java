/*
 * Container menu for editing a custom bearing entity. It holds no slots and identifies its target
 * by entity id and an editor session UUID. The client submits an Edit payload carrying the draft
 * settings, the revision it last saw and an action. The server queues the work onto the main
 * thread, routes it to the player's open menu with the matching container id, and checks session,
 * validity and revision before applying settings or assembling. The outcome is reported through
 * one synced status slot: 0 means nothing, 1 saved, 2 changed by someone else, and 3 or more an
 * assembly result.
 */
package com.ralnevan.stabilizedturret.content.bearing.custom;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.contraptions.AssemblyException;

import dev.ryanhcode.sable.Sable;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;

public final class CustomBearingMenu extends AbstractContainerMenu {
    /**
     * Translation key prefix; message appends the lowercased Result name, and feedback appends
     * saved or changed.
     */
    public static final String TEXT = "screen.create_fire_control.custom_bearing.";
    private static final int SAVED = 1;
    private static final int CHANGED = 2;
    /**
     * Status values from here up are Result ordinals offset by 3, so ordinal 2 is sent as 5.
     */
    private static final int FIRST_ERROR = 3;

    private final Level level;
    private final int entityId;
    /**
     * Edits carrying any other session UUID are ignored.
     */
    private final UUID session;
    /**
     * Registered with addDataSlot so the server value reaches the client; it starts at 0.
     */
    private final DataSlot status = DataSlot.standalone();

    CustomBearingMenu(int id, CustomBearingEntity bearing, UUID editor) {
        this(id, bearing.level(), bearing.getId(), editor);
    }

    /**
     * Client constructor; the opening side must write the entity id and then the UUID, in that
     * order.
     */
    CustomBearingMenu(int id, Inventory inventory, RegistryFriendlyByteBuf data) {
        this(id, inventory.player.level(), data.readVarInt(), data.readUUID());
    }

    private CustomBearingMenu(int id, Level level, int entityId, UUID editor) {
        super(CustomBearings.MENU.get(), id);
        this.level = level;
        this.entityId = entityId;
        this.session = editor;
        addDataSlot(status);
    }

    /**
     * Looked up on each call, so a removed or missing entity gives null.
     */
    @Nullable public CustomBearingEntity bearing() {
        return level.getEntity(entityId) instanceof CustomBearingEntity bearing && !bearing.isRemoved()
                ? bearing : null;
    }

    @Override public boolean stillValid(Player actor) {
        CustomBearingEntity bearing = bearing();
        // The eye-to-bearing distance is compared squared against interaction range plus 2 blocks.
        // For example, a range of 4.5 allows 6.5² = 42.25. A bearing that expects a parent must
        // also have it resolved.
        return bearing != null && actor.level() == level && CustomBearings.mayEdit(actor, bearing)
                && (!bearing.hasParent() || bearing.parent() != null)
                && Sable.HELPER.getEyePositionInterpolated(actor, 1.0F).distanceToSqr(bearing.worldCenter(1.0F))
                <= Math.pow(actor.blockInteractionRange() + 2.0, 2.0);
    }

    /**
     * There are no slots, so shift-click moves nothing.
     */
    @Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }

    /** Sends the action and settings to the server; the edit is rejected if the revision is stale. */
    public void submit(Action action, CustomBearingSettings draft, int expectedRevision) {
        PacketDistributor.sendToServer(new Edit(containerId, session, expectedRevision, action, draft));
    }

    /**
     * A saved status is hidden while the client has unsaved edits. A value outside the Result
     * range gives null.
     */
    @Nullable public Component feedback(boolean dirty) {
        int value = status.get();
        if (value == 0) return null;
        if (value == SAVED) return dirty ? null : Component.translatable(TEXT + "saved");
        if (value == CHANGED) return Component.translatable(TEXT + "changed");
        CustomBearingAssembly.Result[] results = CustomBearingAssembly.Result.values();
        return value >= FIRST_ERROR && value - FIRST_ERROR < results.length ? message(results[value - FIRST_ERROR]) : null;
    }

    static Component message(CustomBearingAssembly.Result result) {
        return Component.translatable(TEXT + result.name().toLowerCase(Locale.ROOT));
    }

    private void edit(ServerPlayer sender, Edit packet) {
        // Mismatched sessions and invalid menus are dropped without changing status.
        if (!session.equals(packet.session()) || !stillValid(sender)) return;
        CustomBearingEntity bearing = bearing();
        if (bearing == null) return;
        // A stale revision reports CHANGED and applies nothing, so the client must resubmit
        // against the new revision.
        if (packet.revision() != bearing.revision()) {
            status.set(CHANGED);
            return;
        }
        CustomBearingSettings current = bearing.settings();
        CustomBearingSettings draft = packet.settings();
        // For a fire-control-bound bearing, the draft's mode is forced to PHYSICAL and its drive
        // and angle are replaced with the current ones.
        if (bearing.isFireControlBound()) draft = draft.withMode(CustomBearingSettings.Mode.PHYSICAL).withDrive(current.drive()).withAngle(current.angle());
        try {
            CustomBearingAssembly.Result result = CustomBearingAssembly.Result.NONE;
            switch (packet.action()) {
                // When assembled, the current mode is kept; otherwise the draft is combined with
                // the current settings through withTransform.
                case APPLY -> bearing.setSettings(bearing.assembled()
                        ? draft.withMode(current.mode())
                        : draft.withTransform(current));
                case ASSEMBLE -> {
                    // Returning here leaves the previous status untouched. The revision is
                    // refreshed only after an assembly attempt that did not throw.
                    if (bearing.assembled()) return;
                    bearing.setSettings(draft.withTransform(current));
                    result = bearing.assembly.assemble(sender.serverLevel(), sender);
                    bearing.refreshRevision();
                }
                case DISASSEMBLE, CLEAR_MISSING_ASSEMBLY -> {
                    // Both removal actions share one path and do nothing on an unassembled
                    // bearing.
                    if (!bearing.assembled()) return;
                    result = bearing.assembly.disassemble(sender.serverLevel(), sender);
                }
            }
            // NONE reports SAVED; any other result is offset, for example FAILED becomes 3 plus
            // its ordinal.
            status.set(result == CustomBearingAssembly.Result.NONE ? SAVED : FIRST_ERROR + result.ordinal());
        } catch (AssemblyException error) {
            // Shown on the action bar, since the overlay flag is true.
            sender.displayClientMessage(error.component, true);
            status.set(FIRST_ERROR + CustomBearingAssembly.Result.FAILED.ordinal());
        } catch (RuntimeException error) {
            // Other runtime failures are logged with the bearing's cell and reported as FAILED.
            LogUtils.getLogger().error("Custom bearing edit failed at {}", bearing.cell(), error);
            status.set(FIRST_ERROR + CustomBearingAssembly.Result.FAILED.ordinal());
        }
    }

    static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Protocol version "4". The binding payload goes straight to its handler, while Edit work
        // is enqueued onto the main thread before touching the menu.
        PayloadRegistrar registrar = event.registrar("4");
        registrar.playToServer(CustomBearingBindingPayload.TYPE, CustomBearingBindingPayload.CODEC,
                (payload, context) -> CustomBearingBindingPayload.handle(payload, context));
        registrar.playToServer(Edit.TYPE, Edit.CODEC, (payload, context) -> context.enqueueWork(() -> {
            // Delivered only when the sender's open menu is a CustomBearingMenu with the same
            // container id as the payload.
            if (context.player() instanceof ServerPlayer player
                    && player.containerMenu instanceof CustomBearingMenu menu
                    && menu.containerId == payload.containerId()) menu.edit(player, payload);
        }));
    }

    public enum Action { APPLY, ASSEMBLE, DISASSEMBLE, CLEAR_MISSING_ASSEMBLY }

    /**
     * Carries the container id, session, expected revision, action and full settings from client
     * to server.
     */
    private record Edit(int containerId, UUID session, int revision, Action action, CustomBearingSettings settings) implements CustomPacketPayload {
        private static final Type<Edit> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
                "create_fire_control", "edit_custom_bearing"));
        private static final StreamCodec<RegistryFriendlyByteBuf, Edit> CODEC = StreamCodec.of(
                (b, p) -> write(b, p), b -> read(b));

        @Override public Type<Edit> type() { return TYPE; }

        /**
         * The write order here must match the read order in read exactly.
         */
        private static void write(RegistryFriendlyByteBuf b, Edit p) {
            b.writeVarInt(p.containerId());
            b.writeUUID(p.session());
            b.writeVarInt(p.revision());
            b.writeEnum(p.action());
            CustomBearingSettings s = p.settings();
            b.writeEnum(s.mode());
            b.writeBoolean(s.hidden());
            b.writeVec3(s.offset());
            b.writeVec3(s.pivotOffset());
            b.writeDouble(s.angle());
            b.writeDouble(s.yaw());
            b.writeDouble(s.tilt());
            b.writeDouble(s.axisTwist());
            b.writeVec3(s.restAngles());
            b.writeDouble(s.drive().negativeLimit());
            b.writeDouble(s.drive().positiveLimit());
            b.writeDouble(s.drive().rpm());
            b.writeBoolean(s.drive().wingBearingMode());
            b.writeBoolean(s.rotateAxisWithStructure());
        }

        private static Edit read(RegistryFriendlyByteBuf b) {
            int container = b.readVarInt();
            UUID editor = b.readUUID();
            int revision = b.readVarInt();
            Action action = b.readEnum(Action.class);
            // Java evaluates constructor arguments left to right, so the reads follow the write
            // order: mode, hidden, offset, pivotOffset, angle, yaw, tilt, axisTwist, restAngles,
            // the four drive fields, then rotateAxisWithStructure.
            CustomBearingSettings settings = new CustomBearingSettings(
                    b.readEnum(CustomBearingSettings.Mode.class), b.readBoolean(), b.readVec3(),
                    b.readVec3(), b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(),
                    b.readVec3(), new CustomBearingSettings.Drive(b.readDouble(), b.readDouble(),
                    b.readDouble(), b.readBoolean()), b.readBoolean());
            return new Edit(container, editor, revision, action, settings);
        }
    }
}
