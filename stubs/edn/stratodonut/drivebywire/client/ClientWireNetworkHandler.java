// Stand-in for Drive By Wire's ClientWireNetworkHandler (not served by any registry): only the fields this mod's accessor mixin reads and sets.
package edn.stratodonut.drivebywire.client;

import net.minecraft.core.BlockPos;

/** The wire source the client has selected and the channel chosen for it. */
public class ClientWireNetworkHandler {
    private static BlockPos selectedSource;
    private static String currentChannel;
}
