// Stand-in for Ponder's OverlayInstructions (not served by any registry): only the members this mod calls.
package net.createmod.ponder.api.scene;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.InputElementBuilder;
import net.createmod.ponder.api.element.TextElementBuilder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/** Scene overlays; texts are held by the scene, nothing is shown. */
public class OverlayInstructions {
    private final SceneBuilder scene;

    OverlayInstructions(SceneBuilder scene) {
        this.scene = scene;
    }

    public TextElementBuilder showText(int duration) {
        return new TextElementBuilder(scene.texts::add);
    }

    public TextElementBuilder showOutlineWithText(Selection selection, int duration) {
        return new TextElementBuilder(scene.texts::add);
    }

    public InputElementBuilder showControls(Vec3 sceneSpace, Pointing direction, int duration) {
        return new InputElementBuilder();
    }

    public void showOutline(PonderPalette color, Object slot, Selection selection, int duration) {
    }

    public void showLine(PonderPalette color, Vec3 start, Vec3 end, int duration) {
    }

    public void showCenteredScrollInput(BlockPos pos, Direction side, int duration) {
    }
}
