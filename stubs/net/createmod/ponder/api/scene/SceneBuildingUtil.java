// Stand-in for net.createmod.ponder.api.scene.SceneBuildingUtil (host/library code not served by any registry): only the members this mod calls.
package net.createmod.ponder.api.scene;

public class SceneBuildingUtil {
}
