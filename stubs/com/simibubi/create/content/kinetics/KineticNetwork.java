// Stand-in for com.simibubi.create.content.kinetics.KineticNetwork (host/library code not served by any registry): only the members this mod calls.
package com.simibubi.create.content.kinetics;

public class KineticNetwork {
}
