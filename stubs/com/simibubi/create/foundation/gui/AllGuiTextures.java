// Stand-in for com.simibubi.create.foundation.gui.AllGuiTextures (host/library code not served by any registry): only the members this mod calls.
package com.simibubi.create.foundation.gui;

public class AllGuiTextures {
}
