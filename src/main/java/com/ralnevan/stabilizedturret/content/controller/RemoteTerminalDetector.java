/*
 * Checks whether a stabilizer controller's binding for a remote-controller type points, in the
 * bound level, at a loaded block that is still a terminal of that type. ownsTerminal tests a given
 * position against the binding, hasTerminal uses the binding's own position, and slotFor picks the
 * binding slot for each type.
 */
package com.ralnevan.stabilizedturret.content.controller;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class RemoteTerminalDetector {

    /**
     * Gives false for a position other than the bound one, for a chunk that is not loaded, or for
     * a binding that targets another level.
     */
    public static boolean ownsTerminal(StabilizerControllerBlockEntity controller, Level level, BlockPos terminalPos, RemoteControllerCompat.Type type) {
        var binding = controller.getBinding(slotFor(type));
        return binding != null
                && level.hasChunkAt(terminalPos)
                && binding.matches(level, terminalPos)
                && binding.isSameTarget(level)
                && RemoteControllerCompat.isTerminal(level, terminalPos, type);
    }

    public static boolean hasAnyTerminal(StabilizerControllerBlockEntity controller) {
        Level level = controller.getLevel();
        if (level == null) {
            return false;
        }
        // True if any of the three remote types has a live terminal.
        return hasTerminal(controller, level, RemoteControllerCompat.Type.WIRELESS)
                || hasTerminal(controller, level, RemoteControllerCompat.Type.NORMAL)
                || hasTerminal(controller, level, RemoteControllerCompat.Type.ADVANCED);
    }

    public static boolean hasTerminal(StabilizerControllerBlockEntity controller, Level level, RemoteControllerCompat.Type type) {
        var binding = controller.getBinding(slotFor(type));
        return binding != null
                && level.hasChunkAt(binding.pos())
                && binding.isSameTarget(level)
                && RemoteControllerCompat.isTerminal(level, binding.pos(), type);
    }

    public static BindingSlot slotFor(RemoteControllerCompat.Type type) {
        if (type == RemoteControllerCompat.Type.WIRELESS) {
            return BindingSlot.WIRELESS_CONTROLLER_HUB;
        }
        // Every type other than WIRELESS and ADVANCED, NORMAL included, uses the remote controller
        // hub slot.
        return type == RemoteControllerCompat.Type.ADVANCED
                ? BindingSlot.TWEAKED_CONTROLLER_HUB
                : BindingSlot.REMOTE_CONTROLLER_HUB;
    }

    private RemoteTerminalDetector() {
    }
}
