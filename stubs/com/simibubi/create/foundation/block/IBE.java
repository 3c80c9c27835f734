// Stand-in for com.simibubi.create.foundation.block.IBE (host/library code not served by any registry): only the members this mod calls.
package com.simibubi.create.foundation.block;

public interface IBE<T> {
}
