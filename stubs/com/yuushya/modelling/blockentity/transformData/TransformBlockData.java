// Stand-in for com.yuushya.modelling.blockentity.transformData.TransformBlockData (host/library code not served by any registry): only the members this mod calls.
package com.yuushya.modelling.blockentity.transformData;

public class TransformBlockData {
}
