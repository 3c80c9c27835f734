// Stand-in for Ponder's InputElementBuilder (not served by any registry): only the members this mod calls.
package net.createmod.ponder.api.element;

import net.minecraft.world.item.ItemStack;

/** Configures one shown control hint. */
public class InputElementBuilder {
    private boolean rightClick;
    private boolean sneaking;
    private ItemStack item = ItemStack.EMPTY;

    public InputElementBuilder rightClick() {
        rightClick = true;
        return this;
    }

    public InputElementBuilder whileSneaking() {
        sneaking = true;
        return this;
    }

    public InputElementBuilder withItem(ItemStack stack) {
        item = stack;
        return this;
    }
}
