// Stand-in for Create's AssemblyException (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.contraptions;

import net.minecraft.network.chat.Component;

/** Why a contraption could not be assembled, as a message for the player. */
public class AssemblyException extends Exception {
    public final Component component;

    public AssemblyException(Component component) {
        super(component.getString());
        this.component = component;
    }
}
