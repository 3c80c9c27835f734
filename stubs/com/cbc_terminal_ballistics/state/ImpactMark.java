// Stand-in for com.cbc_terminal_ballistics.state.ImpactMark (host/library code not served by any registry): only the members this mod calls.
package com.cbc_terminal_ballistics.state;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/** The mark a round leaves on the face of a block it struck: where, on which face, and whether it went through. */
public record ImpactMark(Vec3 location, Direction face, boolean holed) {
}
