// Stand-in for com.yuushya.modelling.client.anvilcraft.rendering.FullyBufferedBufferSource (host/library code not served by any registry): only the members this mod calls.
package com.yuushya.modelling.client.anvilcraft.rendering;

public class FullyBufferedBufferSource {
}
