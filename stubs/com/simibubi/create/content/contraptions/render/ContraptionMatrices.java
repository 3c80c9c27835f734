// Stand-in for com.simibubi.create.content.contraptions.render.ContraptionMatrices (host/library code not served by any registry): only the members this mod calls.
package com.simibubi.create.content.contraptions.render;

public class ContraptionMatrices {
}
