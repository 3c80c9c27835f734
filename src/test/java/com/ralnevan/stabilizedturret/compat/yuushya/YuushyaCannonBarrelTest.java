/*
 * Tests the client-to-server round trip that turns a Yuushya item block into a medium cannon
 * barrel and back. An east-firing breech sits west of the item block. The test opens the Yuushya
 * screen, presses its cannon-type button, flushes the network and ticks the server so the request
 * is handled, then checks the converted block. A second press on a freshly opened screen reverts
 * it, and the persistent "Look" data must survive both changes. The finally block clears the
 * screen and both blocks whether or not the assertions pass.
 */
package com.ralnevan.stabilizedturret.compat.yuushya;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.content.cannon.compat.YuushyaMediumCannonBarrelBlock;
import com.ralnevan.stabilizedturret.registry.ModCbcContent;
import com.yuushya.modelling.blockentity.itemblock.ItemBlockEntity;
import com.yuushya.modelling.gui.itemblock.ItemBlockScreen;
import com.yuushya.modelling.registries.BlockRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.fml.launch.Launcher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class YuushyaCannonBarrelTest {
    @Test
    void theItemBlockScreenTogglesAYuushyaBlockIntoAMediumCannonBarrelAndBack() {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        game.server.player.setPos(5090.5, 64, 2.5);
        BlockPos pos = new BlockPos(5090, 64, 0), breech = pos.west();
        try {
            // A breech firing east sits west of a Yuushya item block that faces north.
            level.setBlockAndUpdate(breech, ModCbcContent.MZ_CANNON_BREECH.get().defaultBlockState()
                    .setValue(BlockStateProperties.FACING, Direction.EAST));
            level.setBlockAndUpdate(pos, BlockRegistry.ITEM_BLOCK.get().defaultBlockState());
            var model = assertInstanceOf(ItemBlockEntity.class, level.getBlockEntity(pos));
            // A marker in the persistent data, checked after each conversion to show the block
            // entity's data carries over.
            model.getPersistentData().putString("Look", "barrel");

            // The Yuushya screen carries the cannon-type button; choosing the barrel asks the server to convert.
            Minecraft.getInstance().setScreen(new ItemBlockScreen(model));
            cannonType().onPress();
            // Flushing sends the button's request, and the server tick is what applies it.
            NetworkRegistry.flush();
            game.server.tickServer();
            var state = level.getBlockState(pos);
            assertTrue(YuushyaCannonCompat.isBarrel(state));
            // The cannon axis is X, the east-west line of the breech to its west, while the
            // block's own facing stays north.
            assertEquals(Direction.Axis.X, state.getValue(YuushyaMediumCannonBarrelBlock.CANNON_AXIS));
            assertEquals(Direction.NORTH, state.getValue(BlockStateProperties.HORIZONTAL_FACING));
            var barrel = assertInstanceOf(ItemBlockEntity.class, level.getBlockEntity(pos));
            assertEquals("barrel", barrel.getPersistentData().getString("Look"));
            // The barrel links toward the breech on its west side.
            assertTrue(ModCbcContent.YUUSHYA_MEDIUM_CANNON_BARREL.get().canConnectToSide(state, Direction.WEST));

            // Reopened, the button starts on the barrel; pressing again turns it back into the plain block.
            Minecraft.getInstance().setScreen(new ItemBlockScreen(barrel));
            // A value of true on a fresh screen means the block is currently a barrel.
            assertEquals(Boolean.TRUE, cannonType().getValue());
            cannonType().onPress();
            NetworkRegistry.flush();
            game.server.tickServer();
            assertTrue(level.getBlockState(pos).is(BlockRegistry.ITEM_BLOCK.get()));
            // Reverting removes the cannon behaviour tag from the block entity's saved data.
            assertFalse(level.getBlockEntity(pos).saveWithoutMetadata(level.registryAccess())
                    .contains(YuushyaCannonCompat.CANNON_BEHAVIOR_TAG));
            assertEquals("barrel", level.getBlockEntity(pos).getPersistentData().getString("Look"));
        } finally {
            Minecraft.getInstance().setScreen(null);
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(breech, Blocks.AIR.defaultBlockState());
        }
    }

    @SuppressWarnings("unchecked")
    static CycleButton<Boolean> cannonType() {
        // Returns the first cycle button among the current screen's children, assumed to be the
        // cannon-type toggle, and fails the test if there is none.
        return Minecraft.getInstance().screen.children().stream().filter(CycleButton.class::isInstance)
                .map(button -> (CycleButton<Boolean>) button).findFirst()
                .orElseThrow(() -> new AssertionError("no cannon-type button"));
    }
}
