// Stand-in for Create's IHaveHoveringInformation (not served by any registry): only the members this mod calls.
package com.simibubi.create.api.equipment.goggles;

import java.util.List;

import net.minecraft.network.chat.Component;

/** A block entity that adds lines to the goggle overlay when looked at. */
public interface IHaveHoveringInformation {
    default boolean addToTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        return false;
    }
}
