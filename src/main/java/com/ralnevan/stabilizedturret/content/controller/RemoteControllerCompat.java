/*
 * Reads which terminal block a player's held remote controller is bound to, for three controller
 * kinds that each pair an item registry id with a terminal block id. Normal and advanced
 * controllers store the hub as a packed long in custom data, with optional dimension strings.
 * Wireless controllers keep a Hub compound in their ControllerSettings data and carry no
 * dimension. rememberCurrentDimension writes its own hub and dimension keys onto matching held
 * items, so a later read can limit the binding to that dimension when the item records none
 * itself.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.content.remote.ControllerSettings;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class RemoteControllerCompat {
    public enum Type {
        NORMAL(ResourceLocation.fromNamespaceAndPath("create", "linked_controller"),
                ResourceLocation.fromNamespaceAndPath("drivebywire", "controller_hub")),
        ADVANCED(ResourceLocation.fromNamespaceAndPath("create_tweaked_controllers",
                "tweaked_linked_controller"),
                ResourceLocation.fromNamespaceAndPath("drivebywire", "tweaked_controller_hub")),
        WIRELESS(ResourceLocation.fromNamespaceAndPath("create_fire_control",
                "wireless_controller"),
                ResourceLocation.fromNamespaceAndPath("create_fire_control",
                        "wireless_signal_processor"));

        private final ResourceLocation itemId;
        private final ResourceLocation terminalId;

        Type(ResourceLocation itemId, ResourceLocation terminalId) {
            this.itemId = itemId;
            this.terminalId = terminalId;
        }
    }

    /**
     * A null dimension means the binding is accepted in any dimension.
     */
    private record BoundHub(BlockPos pos, @Nullable ResourceLocation dimension) {
    }

    private RemoteControllerCompat() {
    }

    /**
     * The offhand is read only when the main hand holds no binding of this type; if the main hand
     * is bound to another dimension, the result is empty without looking at the offhand.
     */
    public static Optional<BlockPos> findHeldBoundHub(Player player, Type type) {
        Optional<BoundHub> main = readBoundHub(player.getMainHandItem(), type);
        Optional<BoundHub> bound = main.isPresent()
                ? main
                : readBoundHub(player.getOffhandItem(), type);
        ResourceLocation dimension = player.level().dimension().location();
        return bound
                .filter(hub -> hub.dimension == null || hub.dimension.equals(dimension))
                .map(BoundHub::pos);
    }

    public static boolean isHoldingBoundController(Player player, Type type, BlockPos hubPos) {
        return findHeldBoundHub(player, type)
                .filter(hubPos::equals)
                .isPresent();
    }

    public static void rememberCurrentDimension(Player player, Type type, BlockPos hubPos) {
        // Wireless bindings have no dimension, so nothing is recorded for them.
        if (type == Type.WIRELESS) {
            return;
        }
        // Both hands are stamped, but a stack is changed only if it is bound to this hub.
        rememberCurrentDimension(
                player.getMainHandItem(),
                type,
                hubPos,
                player.level().dimension().location()
        );
        rememberCurrentDimension(
                player.getOffhandItem(),
                type,
                hubPos,
                player.level().dimension().location()
        );
    }

    public static boolean isTerminal(Level level, BlockPos pos, Type type) {
        // Identifies the terminal by the registry key of the block at pos.
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock());
        return type.terminalId.equals(id);
    }

    public static boolean isAnyTerminal(Level level, BlockPos pos) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock());
        return Type.NORMAL.terminalId.equals(id)
                || Type.ADVANCED.terminalId.equals(id)
                || Type.WIRELESS.terminalId.equals(id);
    }

    private static Optional<BoundHub> readBoundHub(ItemStack stack, Type type) {
        // The stack must be exactly this type's item, compared by registry id.
        if (stack.isEmpty() || !type.itemId.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()))) {
            return Optional.empty();
        }
        if (type == Type.WIRELESS) {
            CompoundTag tag = ControllerSettings.data(stack);
            if (!tag.contains("Hub")) return Optional.empty();
            BindingRef bound = BindingRef.loadTag(tag.getCompound("Hub"));
            // Wireless bindings get a null dimension and so match in any dimension.
            return Optional.of(new BoundHub(bound.pos(), null));
        }
        CompoundTag tag = stack.getOrDefault(
                DataComponents.CUSTOM_DATA,
                CustomData.EMPTY
        ).copyTag();
        BlockPos pos;
        // DriveByWireHub takes precedence over Hub, and either one counts only when stored as a
        // long tag.
        if (tag.contains("DriveByWireHub", Tag.TAG_LONG)) {
            pos = BlockPos.of(tag.getLong("DriveByWireHub"));
        } else if (tag.contains("Hub", Tag.TAG_LONG)) {
            pos = BlockPos.of(tag.getLong("Hub"));
        } else {
            return Optional.empty();
        }
        // Takes the first key whose value is a string that parses as a resource location, in the
        // order listed.
        ResourceLocation dimension = firstDimension(
                tag,
                "DriveByWireHubDimension",
                "HubDimension",
                "Dimension"
        );
        // The stamped dimension is used only when the item has none of its own and the stamped hub
        // equals the current one. After a rebind to a new hub, a stale stamp for the old position
        // is ignored and the binding matches anywhere.
        if (dimension == null
                && tag.contains("StabilizedTurretHub", Tag.TAG_LONG)
                && tag.getLong("StabilizedTurretHub") == pos.asLong()) {
            dimension = firstDimension(tag, "StabilizedTurretHubDimension");
        }
        return Optional.of(new BoundHub(pos, dimension));
    }

    private static void rememberCurrentDimension(
            ItemStack stack,
            Type type,
            BlockPos hubPos,
            ResourceLocation dimension
    ) {
        Optional<BoundHub> bound = readBoundHub(stack, type);
        // This is a no-op unless the stack is bound to hubPos.
        if (bound.isEmpty() || !bound.get().pos.equals(hubPos)) {
            return;
        }
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putLong("StabilizedTurretHub", hubPos.asLong());
            tag.putString("StabilizedTurretHubDimension", dimension.toString());
        });
    }

    @Nullable
    private static ResourceLocation firstDimension(CompoundTag tag, String... keys) {
        for (String key : keys) {
            // Non-string values are skipped, and so are strings that tryParse rejects.
            if (!tag.contains(key, Tag.TAG_STRING)) continue;
            ResourceLocation dimension = ResourceLocation.tryParse(tag.getString(key));
            if (dimension != null) return dimension;
        }
        return null;
    }
}
