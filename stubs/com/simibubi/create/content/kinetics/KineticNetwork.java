// Stand-in for Create's KineticNetwork (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.kinetics;

/** One connected group of kinetic blocks sharing stress and capacity. */
public class KineticNetwork {
}
