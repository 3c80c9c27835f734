// Stand-in for com.simibubi.create.content.processing.recipe.HeatCondition (host/library code not served by any registry): only the members this mod calls.
package com.simibubi.create.content.processing.recipe;

public class HeatCondition {
}
