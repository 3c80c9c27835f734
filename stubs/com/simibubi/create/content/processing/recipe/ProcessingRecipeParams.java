// Stand-in for Create's ProcessingRecipeParams (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.processing.recipe;

import java.util.Locale;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

/** The data a processing recipe is built from; the stand-in holds only the required heat. */
public class ProcessingRecipeParams {
    protected HeatCondition requiredHeat = HeatCondition.NONE;

    public ProcessingRecipeParams() {
    }

    public ProcessingRecipeParams(HeatCondition requiredHeat) {
        this.requiredHeat = requiredHeat;
    }

    /** Reads the params from a recipe's fields: heat_requirement by its lower-case name, none when absent. */
    public static <T> DataResult<ProcessingRecipeParams> decode(DynamicOps<T> ops, T input) {
        DataResult<T> heat = ops.get(input, "heat_requirement");
        if (heat.isError()) return DataResult.success(new ProcessingRecipeParams());
        return ops.getStringValue(heat.getOrThrow()).flatMap(name -> {
            for (HeatCondition condition : HeatCondition.values())
                if (condition.name().toLowerCase(Locale.ROOT).equals(name)) return DataResult.success(new ProcessingRecipeParams(condition));
            return DataResult.error(() -> "Unknown heat requirement: " + name);
        });
    }

    public HeatCondition getRequiredHeat() {
        return requiredHeat;
    }
}
