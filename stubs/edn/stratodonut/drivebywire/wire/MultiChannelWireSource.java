// Stand-in for Drive By Wire's MultiChannelWireSource (not served by any registry): only the members this mod calls.
package edn.stratodonut.drivebywire.wire;

import java.util.List;

/** A wire source block offering several named channels. */
public interface MultiChannelWireSource {
    List<String> wire$getChannels();

    /** The channel after (or before) {@code current}. */
    String wire$nextChannel(String current, boolean forward);
}
