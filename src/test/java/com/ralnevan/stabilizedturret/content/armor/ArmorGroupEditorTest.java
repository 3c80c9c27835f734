package com.ralnevan.stabilizedturret.content.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.copypoly.Copypoly;
import com.ralnevan.stabilizedturret.copypoly.PolyBlockEntity;
import com.ralnevan.stabilizedturret.copypoly.PolyMenu;
import com.ralnevan.stabilizedturret.copypoly.PolyPackets;
import com.ralnevan.stabilizedturret.copypoly.api.PolyShape;
import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron;
import com.ralnevan.stabilizedturret.copypoly.geometry.ShapeBounds;
import com.ralnevan.stabilizedturret.network.ApplyArmorGroupPayload;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.launch.Launcher;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class ArmorGroupEditorTest {
    @Test
    void theGroupEditorCutsOneShapeAcrossTheConnectedBlocks() {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        ServerPlayer player = game.server.player;
        BlockPos a = new BlockPos(6520, 64, 0), b = a.east();
        Vec3 home = player.position();
        player.moveTo(6521.0, 64, 2.5);
        try {
            for (BlockPos pos : List.of(a, b)) level.setBlockAndUpdate(pos, Copypoly.POLY.get().defaultBlockState());
            // Sneak-use opens the shape editor; its multi-edit button opens the group of connected blocks.
            player.setShiftKeyDown(true);
            player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(a), Direction.UP, a, false));
            player.setShiftKeyDown(false);
            PolyMenu editor = assertInstanceOf(PolyMenu.class, player.containerMenu);
            assertTrue(editor.clickMenuButton(player, PolyMenu.MULTI_EDIT_BUTTON));
            ArmorGroupMenu group = assertInstanceOf(ArmorGroupMenu.class, player.containerMenu);
            assertEquals(List.of(a, b), group.members().stream().map(ArmorGroupMenu.Member::pos).toList());
            assertEquals(new ShapeBounds(32, 16, 16), group.document.bounds());

            // One wedge over both blocks: the west block keeps the tall part, the east block the tip.
            ShapeBounds bounds = group.document.bounds();
            PolyShape wedge = PolyShape.fromGeometry(Polyhedron.of(List.of(
                    bounds.point(0, 0, 0), bounds.point(32, 0, 0), bounds.point(0, 0, 16), bounds.point(32, 0, 16),
                    bounds.point(0, 16, 0), bounds.point(0, 16, 16)), bounds));
            for (int i = 0; i < 4; i++) game.server.tickServer();
            NetworkRegistry.clearDelivered();
            PacketDistributor.sendToServer(new ApplyArmorGroupPayload(group.containerId, wedge.packed()));
            NetworkRegistry.flush();
            assertTrue(NetworkRegistry.getDelivered().stream().anyMatch(delivery ->
                    delivery.payload() instanceof PolyPackets.Result result && result.error().isEmpty()));
            assertEquals(0.75, ArmorMesh.of(((PolyBlockEntity) level.getBlockEntity(a)).poly()).volume(), 1e-9);
            assertEquals(0.25, ArmorMesh.of(((PolyBlockEntity) level.getBlockEntity(b)).poly()).volume(), 1e-9);
        } finally {
            player.closeContainer();
            player.moveTo(home);
            level.setBlockAndUpdate(a, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(b, Blocks.AIR.defaultBlockState());
        }
    }
}
