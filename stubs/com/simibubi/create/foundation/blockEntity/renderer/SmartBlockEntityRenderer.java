// Stand-in for com.simibubi.create.foundation.blockEntity.renderer.SmartBlockEntityRenderer (host/library code not served by any registry): only the members this mod calls.
package com.simibubi.create.foundation.blockEntity.renderer;

public class SmartBlockEntityRenderer<T> {
}
