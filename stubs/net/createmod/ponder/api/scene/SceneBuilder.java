// Stand-in for Ponder's SceneBuilder (not served by any registry): only the members this mod calls.
package net.createmod.ponder.api.scene;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Builds one scene. The stand-in holds its title, its length in ticks, the blocks placed in its
 * world and the texts shown; nothing is displayed.
 */
public class SceneBuilder {
    final Map<BlockPos, BlockState> blocks = new HashMap<>();
    final List<String> texts = new ArrayList<>();
    private final OverlayInstructions overlay = new OverlayInstructions(this);
    private final WorldInstructions world = new WorldInstructions(this);
    private final EffectInstructions effects = new EffectInstructions();
    private String id;
    private String title;
    private int ticks;
    private float scale = 1;

    public void title(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public void configureBasePlate(int xOffset, int zOffset, int size) {
    }

    public void scaleSceneView(float factor) {
        scale = factor;
    }

    public void showBasePlate() {
    }

    public void idle(int ticks) {
        this.ticks += ticks;
    }

    /** The scene id given to title(). */
    public String getId() {
        return id;
    }

    /** The scene's length in ticks: the sum of its idles. */
    public int getTicks() {
        return ticks;
    }

    /** The texts the scene shows, in order. */
    public List<String> getTexts() {
        return List.copyOf(texts);
    }

    public OverlayInstructions overlay() {
        return overlay;
    }

    public WorldInstructions world() {
        return world;
    }

    public EffectInstructions effects() {
        return effects;
    }
}
