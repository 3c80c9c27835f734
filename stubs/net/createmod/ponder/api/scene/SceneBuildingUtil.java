// Stand-in for Ponder's SceneBuildingUtil (not served by any registry): only the members this mod calls.
package net.createmod.ponder.api.scene;

public class SceneBuildingUtil {
    private final VectorUtil vector = new VectorUtil();
    private final SelectionUtil select = new SelectionUtil();

    public VectorUtil vector() {
        return vector;
    }

    public SelectionUtil select() {
        return select;
    }
}
