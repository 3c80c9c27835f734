// Stand-in for edn.stratodonut.drivebywire.wire.MultiChannelWireSource (host/library code not served by any registry): only the members this mod calls.
package edn.stratodonut.drivebywire.wire;

public interface MultiChannelWireSource {
}
