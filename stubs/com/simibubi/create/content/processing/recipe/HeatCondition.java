// Stand-in for Create's HeatCondition (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.processing.recipe;

import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;

/** The heat a basin recipe needs from the burner below. */
public enum HeatCondition {
    NONE, HEATED, SUPERHEATED;

    public boolean testBlazeBurner(BlazeBurnerBlock.HeatLevel level) {
        return switch (this) {
            case NONE -> true;
            case HEATED -> level.isAtLeast(BlazeBurnerBlock.HeatLevel.FADING);
            case SUPERHEATED -> level.isAtLeast(BlazeBurnerBlock.HeatLevel.SEETHING);
        };
    }
}
