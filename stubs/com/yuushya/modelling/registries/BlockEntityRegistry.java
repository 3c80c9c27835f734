// Stand-in for com.yuushya.modelling.registries.BlockEntityRegistry (host/library code not served by any registry): only the members this mod calls.
package com.yuushya.modelling.registries;

public class BlockEntityRegistry {
}
