// Stand-in for com.simibubi.create.foundation.item.TooltipHelper (host/library code not served by any registry): only the members this mod calls.
package com.simibubi.create.foundation.item;

public class TooltipHelper {
}
