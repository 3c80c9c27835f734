// Stand-in for com.simibubi.create.api.contraption.ContraptionType (host/library code not served by any registry): only the members this mod calls.
package com.simibubi.create.api.contraption;

public class ContraptionType {
}
