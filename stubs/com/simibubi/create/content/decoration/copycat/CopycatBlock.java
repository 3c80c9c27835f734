// Stand-in for com.simibubi.create.content.decoration.copycat.CopycatBlock (host/library code not served by any registry): only the members this mod calls.
package com.simibubi.create.content.decoration.copycat;

public class CopycatBlock {
}
