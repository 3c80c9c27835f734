// Stand-in for catnip's DelegatedStencilElement (not served by any registry): only the members this mod calls.
package net.createmod.catnip.gui.element;

/** A screen element drawn through a renderer at an offset; the stand-in holds both. */
public class DelegatedStencilElement {
    protected FadableScreenElement element = (graphics, width, height, alpha) -> {
    };
    protected int x;
    protected int y;

    public DelegatedStencilElement withElementRenderer(FadableScreenElement renderer) {
        element = renderer;
        return this;
    }

    public DelegatedStencilElement at(int x, int y) {
        this.x = x;
        this.y = y;
        return this;
    }
}
