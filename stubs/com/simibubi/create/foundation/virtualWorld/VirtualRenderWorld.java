// Stand-in for com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld (host/library code not served by any registry): only the members this mod calls.
package com.simibubi.create.foundation.virtualWorld;

public class VirtualRenderWorld {
}
