// Stand-in for net.createmod.catnip.gui.ConfirmationScreen (host/library code not served by any registry): only the members this mod calls.
package net.createmod.catnip.gui;

public class ConfirmationScreen {
}
