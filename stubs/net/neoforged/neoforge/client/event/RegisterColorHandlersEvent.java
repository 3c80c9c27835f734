// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterColorHandlersEvent (not served by any registry): posted on the mod bus to collect block tints.
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.color.block.BlockColor;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    public static class Block extends RegisterColorHandlersEvent {
        private final Map<net.minecraft.world.level.block.Block, BlockColor> colors = new LinkedHashMap<>();

        /**
         * Tints are only gathered in this map, while NeoForge's event registers them on the game's
         * BlockColors.
         */
        public void register(BlockColor blockColor, net.minecraft.world.level.block.Block... blocks) {
            for (net.minecraft.world.level.block.Block block : blocks) colors.put(block, blockColor);
        }

        public Map<net.minecraft.world.level.block.Block, BlockColor> getColors() {
            return Collections.unmodifiableMap(colors);
        }
    }
}
