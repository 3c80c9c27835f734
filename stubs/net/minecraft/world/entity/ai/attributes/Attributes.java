// Stand-in for Minecraft's Attributes (not served by any registry): only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = Holder.direct(new Attribute("attribute.name.generic.max_health", 20.0));
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE =
            Holder.direct(new Attribute("attribute.name.player.block_interaction_range", 4.5));
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE =
            Holder.direct(new Attribute("attribute.name.player.entity_interaction_range", 3.0));
}
