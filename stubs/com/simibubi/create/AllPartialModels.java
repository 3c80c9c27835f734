// Stand-in for com.simibubi.create.AllPartialModels (host/library code not served by any registry): only the members this mod calls.
package com.simibubi.create;

public class AllPartialModels {
}
