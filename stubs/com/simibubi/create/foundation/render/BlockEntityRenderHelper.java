// Stand-in for com.simibubi.create.foundation.render.BlockEntityRenderHelper (host/library code not served by any registry): only the members this mod calls.
package com.simibubi.create.foundation.render;

public class BlockEntityRenderHelper {
}
