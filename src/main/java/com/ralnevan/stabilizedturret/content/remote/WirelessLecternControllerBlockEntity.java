/*
 * Holds the controller stack mounted on a lectern, the UUID of the player using it and the set of
 * inputs drawn as pressed. Every mutator goes through changed(), which marks the entity dirty and
 * sends a block update so clients receive the update tag. Only Controller is written to saved
 * data; User and VisualPressed travel only in the update tag, so a copy loaded from saved data has
 * no user. animationTime keeps client-side easing state that is never saved.
 */
package com.ralnevan.stabilizedturret.content.remote;

import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.registry.ModBlockEntities;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class WirelessLecternControllerBlockEntity extends BlockEntity {
    private ItemStack controller = ItemStack.EMPTY;
    private UUID user;
    private Set<String> visualPressed = Set.of();
    private boolean animationInitialized;
    private boolean animationUsing;
    private double animationFrom;
    private double animationChangedAt;

    public WirelessLecternControllerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.WIRELESS_LECTERN_CONTROLLER.get(), pos, state);
    }

    public ItemStack controller() {
        return controller;
    }

    public boolean inUse() {
        return user != null;
    }

    public Set<String> visualPressed() {
        return visualPressed;
    }

    /**
     * Returns a time between 0 and length that falls by one unit per 20 clock units while the
     * lectern is in use and rises while it is not, continuing from its last value whenever use
     * changes. Example: length 10 with use starting at clock 100 gives 10 - 40/20 = 8 at clock
     * 140. The time is computed in the old direction before the switch is recorded, so the value
     * never jumps.
     */
    public double animationTime(double clock, double length) {
        // On the first call the animation starts at rest at full length, whatever the current use
        // state.
        if (!animationInitialized) {
            animationInitialized = true;
            animationUsing = inUse();
            animationFrom = length;
            animationChangedAt = clock;
        }
        double time = Math.clamp(animationFrom + (animationUsing ? -1 : 1) * (clock - animationChangedAt) / 20.0, 0.0, length);
        if (animationUsing != inUse()) {
            animationUsing = inUse();
            animationFrom = time;
            animationChangedAt = clock;
        }
        return time;
    }

    public void setController(ItemStack stack) {
        // On the server, any running session is stopped before the stack is replaced, so no player
        // keeps driving the old controller.
        if (level != null && !level.isClientSide) ControllerSessions.stopLectern(level, worldPosition);
        controller = stack.copyWithCount(1);
        // A non-empty stack is given an id through ControllerSettings, which the session code can
        // use to identify it.
        if (!controller.isEmpty()) ControllerSettings.ensureId(controller);
        changed();
    }

    public void updateControllerData(CompoundTag data) {
        ControllerSettings.write(controller, data);
        changed();
    }

    public void beginUsing(UUID player) {
        user = player;
        visualPressed = Set.of();
        changed();
    }

    public void endUsing(UUID player) {
        // Only the recorded user can end use; a stale call from another player is ignored.
        if (!Objects.equals(user, player)) return;
        user = null;
        visualPressed = Set.of();
        changed();
    }

    public void updateVisualInputs(Set<String> inputs) {
        // Equal sets return early to avoid sending a block update for nothing.
        if (visualPressed.equals(inputs)) return;
        visualPressed = Set.copyOf(inputs);
        changed();
    }

    private void changed() {
        setChanged();
        // level is null before the entity is placed. sendBlockUpdated leads to getUpdatePacket,
        // which is how clients see changes to the user and to pressed inputs.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    public static boolean playerInRange(Player player, Level level, BlockPos pos) {
        // worldCenter may be null, and then the player counts as out of range. Example: an
        // interaction range of 4.5 gives 1.8 blocks, compared squared as 3.24.
        Vec3 center = BindingRef.capture(level, pos).worldCenter(level);
        double range = player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE) * 0.4;
        return center != null && player.distanceToSqr(center) < range * range;
    }

    @Override
    public void setRemoved() {
        if (level != null && !level.isClientSide) ControllerSessions.stopLectern(level, worldPosition);
        super.setRemoved();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // saveOptional and parseOptional handle an empty controller, so an empty lectern loads
        // back as ItemStack.EMPTY.
        tag.put("Controller", controller.saveOptional(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        controller = ItemStack.parseOptional(registries, tag.getCompound("Controller"));
        // User is only present in tags built by getUpdateTag, so on the client it follows the
        // server's current user.
        user = tag.hasUUID("User") ? tag.getUUID("User") : null;
        visualPressed = ControllerSessions.readStrings(tag, "VisualPressed");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        if (user != null) tag.putUUID("User", user);
        tag.put("VisualPressed", ControllerSessions.strings(visualPressed));
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet is built from getUpdateTag, so User and VisualPressed reach the client with
        // each update.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
