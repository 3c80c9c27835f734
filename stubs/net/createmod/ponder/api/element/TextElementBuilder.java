// Stand-in for Ponder's TextElementBuilder (not served by any registry): only the members this mod calls.
package net.createmod.ponder.api.element;

import java.util.function.Consumer;

import net.createmod.ponder.api.PonderPalette;
import net.minecraft.world.phys.Vec3;

/** Configures one scene text; the text itself is handed to the scene. */
public class TextElementBuilder {
    private final Consumer<String> sink;
    private PonderPalette color = PonderPalette.WHITE;
    private Vec3 target;
    private boolean nearTarget;
    private boolean keyFrame;

    public TextElementBuilder(Consumer<String> sink) {
        this.sink = sink;
    }

    public TextElementBuilder colored(PonderPalette color) {
        this.color = color;
        return this;
    }

    public TextElementBuilder pointAt(Vec3 target) {
        this.target = target;
        return this;
    }

    public TextElementBuilder placeNearTarget() {
        nearTarget = true;
        return this;
    }

    public TextElementBuilder attachKeyFrame() {
        keyFrame = true;
        return this;
    }

    public TextElementBuilder text(String text) {
        sink.accept(text);
        return this;
    }
}
