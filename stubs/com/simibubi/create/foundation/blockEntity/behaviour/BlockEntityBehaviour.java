// Stand-in for com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour (host/library code not served by any registry): only the members this mod calls.
package com.simibubi.create.foundation.blockEntity.behaviour;

public class BlockEntityBehaviour {
}
