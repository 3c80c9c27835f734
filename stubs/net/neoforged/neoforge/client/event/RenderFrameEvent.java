// Stand-in for net.neoforged.neoforge.client.event.RenderFrameEvent (host/library code not served by any registry): only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class RenderFrameEvent {
}
