// Stand-in for com.simibubi.create.content.redstone.link.LinkBehaviour (host/library code not served by any registry): only the members this mod calls.
package com.simibubi.create.content.redstone.link;

public class LinkBehaviour {
}
