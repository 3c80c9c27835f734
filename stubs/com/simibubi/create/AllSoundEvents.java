// Stand-in for com.simibubi.create.AllSoundEvents (host/library code not served by any registry): only the members this mod calls.
package com.simibubi.create;

public class AllSoundEvents {
}
