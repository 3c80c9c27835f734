// Stand-in for net.createmod.catnip.render.SuperByteBuffer (host/library code not served by any registry): only the members this mod calls.
package net.createmod.catnip.render;

public class SuperByteBuffer {
}
