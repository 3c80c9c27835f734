// Stand-in for dev.ryanhcode.sable.neoforge.event.ForgeSableSubLevelContainerReadyEvent (host/library code not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.neoforge.event;

public class ForgeSableSubLevelContainerReadyEvent {
}
