// Stand-in for com.simibubi.create.foundation.render.AllInstanceTypes (host/library code not served by any registry): only the members this mod calls.
package com.simibubi.create.foundation.render;

public class AllInstanceTypes {
}
