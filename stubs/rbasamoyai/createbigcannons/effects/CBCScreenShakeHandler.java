// Stand-in for rbasamoyai.createbigcannons.effects.CBCScreenShakeHandler (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.effects;

import java.util.ArrayList;
import java.util.List;

/** The client camera's shake from cannon fire: each effect shakes by its magnitude for its duration in ticks. */
public class CBCScreenShakeHandler {
    private record Effect(float magnitude, int duration) {
    }

    private final List<Effect> effects = new ArrayList<>();

    public void addEffect(float magnitude, int duration) {
        effects.add(new Effect(magnitude, duration));
    }
}
