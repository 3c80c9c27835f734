/*
 * Registers the two armour editor menu types and opens them for a player on the server. openGroup
 * checks that the player can still use an existing poly menu and hands off to ArmorGroupMenu.open.
 * Any IllegalArgumentException becomes a Result packet for that container. open builds an editor
 * snapshot first; if that fails, it shows an action-bar message and stops. Otherwise it opens the
 * mesh menu with the position and revision written into the buffer, then gives the snapshot to
 * both the server-side menu and the client.
 */
package com.ralnevan.stabilizedturret.registry;

import com.ralnevan.stabilizedturret.content.armor.ArmorDamage;
import com.ralnevan.stabilizedturret.content.armor.ArmorGroupMenu;
import com.ralnevan.stabilizedturret.content.armor.ArmorMeshMenu;
import com.ralnevan.stabilizedturret.content.armor.EditableArmorMesh;
import com.ralnevan.stabilizedturret.content.armor.PolyArmorAccess;
import com.ralnevan.stabilizedturret.copypoly.PolyBlockEntity;
import com.ralnevan.stabilizedturret.copypoly.PolyMenu;
import com.ralnevan.stabilizedturret.copypoly.PolyPackets;
import com.ralnevan.stabilizedturret.network.ArmorMeshSnapshotPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class PolyArmorMenus {
    public static final DeferredRegister<MenuType<?>> REGISTER =
            DeferredRegister.create(Registries.MENU, "create_fire_control");
    /**
     * IMenuTypeExtension.create lets the client build the menu from the extra buffer data that
     * open writes.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ArmorMeshMenu>> EDITOR =
            REGISTER.register("polyhedral_armor_editor",
                    () -> IMenuTypeExtension.create(ArmorMeshMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<ArmorGroupMenu>> GROUP_EDITOR =
            REGISTER.register("polyhedral_armor_group",
                    () -> IMenuTypeExtension.create(ArmorGroupMenu::new));

    /**
     * The validity failure is thrown as IllegalArgumentException("permission"), so it shares the
     * reply path with exceptions from ArmorGroupMenu.open. The client receives "permission" as the
     * message, tagged with the menu's containerId.
     */
    public static void openGroup(ServerPlayer player, PolyMenu menu) {
        try {
            if (!menu.stillValid(player)) {
                throw new IllegalArgumentException("permission");
            }
            ArmorGroupMenu.open(player, menu.pos, menu.revision);
        } catch (IllegalArgumentException rejected) {
            PacketDistributor.sendToPlayer(player, new PolyPackets.Result(
                    menu.containerId, rejected.getMessage()));
        }
    }

    public static void open(ServerPlayer player, BlockPos pos, PolyBlockEntity be) {
        // This cast requires the block entity to implement PolyArmorAccess; otherwise it throws
        // ClassCastException.
        ArmorDamage damage = ((PolyArmorAccess) be).fireControl$armorDamage();
        EditableArmorMesh snapshot;
        try {
            // The snapshot is built before opening, so a size-limit failure leaves the player's
            // current menu untouched.
            snapshot = damage.editorSnapshot(be.poly(), be.document());
        } catch (IllegalArgumentException limit) {
            // true sends the message to the action bar rather than the chat.
            player.displayClientMessage(
                    Component.translatable("screen.create_fire_control.armor.error.mesh_limit"),
                    true
            );
            return;
        }
        player.openMenu(new SimpleMenuProvider(
                (id, inventory, menuPlayer) -> new ArmorMeshMenu(
                        id, inventory, pos, be.revision()),
                Component.translatable("screen.create_fire_control.armor.title")
        ), buffer -> {
            // The position is written before the revision, and the client-side constructor must
            // read them in that order.
            buffer.writeBlockPos(pos);
            buffer.writeVarInt(be.revision());
        });
        // The snapshot is stored and sent only if the player's open container is now an
        // ArmorMeshMenu, so nothing is sent when opening did not take effect.
        if (player.containerMenu instanceof ArmorMeshMenu menu) {
            menu.snapshot(snapshot);
            // containerId and revision let the client match the payload to the menu it just
            // opened.
            PacketDistributor.sendToPlayer(player, new ArmorMeshSnapshotPayload(
                    menu.containerId, pos, menu.revision, snapshot));
        }
    }

    private PolyArmorMenus() {
    }
}
