// Stand-in for Drive By Wire's ClientWireNetworkHandler (not served by any registry): the client's wire selection, which this mod's accessor mixin reads and sets.
package edn.stratodonut.drivebywire.client;

import net.minecraft.core.BlockPos;

/** The wire source the client has selected and the channel chosen for it. */
public class ClientWireNetworkHandler {
    private static BlockPos selectedSource;
    private static String currentChannel;

    /** The wire clicked a source: it becomes the selected one; a newly selected source has no channel chosen yet. */
    public static void selectSource(BlockPos pos) {
        if (!pos.equals(selectedSource)) currentChannel = null;
        selectedSource = pos.immutable();
    }

    /** Drops the selected source and its channel. */
    public static void clearSource() {
        selectedSource = null;
        currentChannel = null;
    }
}
