// Stand-in for FTB Ultimine's mod class (host/library code not served by any registry): each player's Ultimine data and its right-click hook.
package dev.ftb.mods.ftbultimine;

import dev.ftb.mods.ftbultimine.api.shape.ShapeContext;
import dev.ftb.mods.ftbultimine.rightclick.RightClickDispatcher;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class FTBUltimine {
    /** The most blocks one Ultimine action takes (Ultimine's default setting). */
    public static final int MAX_BLOCKS = 64;
    private static final Map<UUID, FTBUltiminePlayerData> DATA = new ConcurrentHashMap<>();
    private static final RightClickDispatcher RIGHT_CLICKS = new RightClickDispatcher();

    private FTBUltimine() {
    }

    public static FTBUltiminePlayerData get(Player player) {
        return DATA.computeIfAbsent(player.getUUID(), id -> new FTBUltiminePlayerData());
    }

    /** Hooks Ultimine into block right-clicks on the game bus, as the host does when it loads the mod. */
    public static void init() {
        NeoForge.EVENT_BUS.addListener(FTBUltimine::onRightClickBlock);
    }

    /**
     * A right-click on a block while the Ultimine key is held selects the blocks there and hands
     * the click to the right-click dispatcher; a click it handled goes no further.
     */
    private static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !get(player).isPressed()) return;
        FTBUltiminePlayerData data = get(player);
        data.updateBlocks(player.level(), event.getPos(), MAX_BLOCKS);
        ShapeContext context = new ShapeContext(player, event.getPos(), event.getFace(),
                player.level().getBlockState(event.getPos()), MAX_BLOCKS);
        if (RIGHT_CLICKS.dispatchRightClick(context, event.getHand(), data) > 0) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        }
    }
}
