// Stand-in for edn.stratodonut.drivebywire.wire.WireNetworkManager (host/library code not served by any registry): only the members this mod calls.
package edn.stratodonut.drivebywire.wire;

public class WireNetworkManager {
}
