// Stand-in for com.simibubi.create.api.stress.BlockStressValues (host/library code not served by any registry): only the members this mod calls.
package com.simibubi.create.api.stress;

public class BlockStressValues {
}
