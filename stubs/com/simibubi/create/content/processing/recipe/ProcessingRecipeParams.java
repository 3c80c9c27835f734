// Stand-in for Create's ProcessingRecipeParams (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.processing.recipe;

/** The data a processing recipe is built from; the stand-in holds only the required heat. */
public class ProcessingRecipeParams {
    protected HeatCondition requiredHeat = HeatCondition.NONE;

    public ProcessingRecipeParams() {
    }

    public ProcessingRecipeParams(HeatCondition requiredHeat) {
        this.requiredHeat = requiredHeat;
    }

    public HeatCondition getRequiredHeat() {
        return requiredHeat;
    }
}
