// Stand-in for Drive By Wire's WireNetworkNode (not served by any registry): only the members this mod calls.
package edn.stratodonut.drivebywire.wire.graph;

/** Parts of the wire graph. */
public final class WireNetworkNode {
    private WireNetworkNode() {
    }

    /** The receiving end of a wire: a packed block position and the face (3D data value) it enters. */
    public record WireNetworkSink(long position, int direction) {
    }
}
