// Stand-in for Create's CreateAdvancement (not served by any registry): only the members this mod calls.
package com.simibubi.create.foundation.advancement;

import net.minecraft.advancements.Advancement;

/** A Create advancement, wrapping the vanilla builder it is built with. */
public class CreateAdvancement {
    private Advancement.Builder mcBuilder;
}
