// Stand-in for com.yuushya.modelling.registries.BlockRegistry (host/library code not served by any registry): only the members this mod calls.
package com.yuushya.modelling.registries;

public class BlockRegistry {
}
