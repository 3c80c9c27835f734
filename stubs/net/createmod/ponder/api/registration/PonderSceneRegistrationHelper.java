// Stand-in for Ponder's PonderSceneRegistrationHelper (not served by any registry): only the members this mod calls.
package net.createmod.ponder.api.registration;

import java.util.ArrayList;
import java.util.List;

/** Collects the storyboards registered for components. */
public class PonderSceneRegistrationHelper<T> {
    private final List<MultiSceneBuilder> builders = new ArrayList<>();

    @SafeVarargs
    public final MultiSceneBuilder forComponents(T... components) {
        MultiSceneBuilder builder = new MultiSceneBuilder(List.of(components));
        builders.add(builder);
        return builder;
    }

    /** One builder per forComponents call. */
    public List<MultiSceneBuilder> getBuilders() {
        return List.copyOf(builders);
    }
}
