// Stand-in for net.minecraft.client.gui.narration.NarrationElementOutput (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
