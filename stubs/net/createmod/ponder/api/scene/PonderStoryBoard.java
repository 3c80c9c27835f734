// Stand-in for Ponder's PonderStoryBoard (not served by any registry): only the members this mod calls.
package net.createmod.ponder.api.scene;

@FunctionalInterface
public interface PonderStoryBoard {
    void program(SceneBuilder scene, SceneBuildingUtil util);
}
