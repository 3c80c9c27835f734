// Stand-in for rbasamoyai.createbigcannons.cannon_control.ControlPitchContraption (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.cannon_control;

public class ControlPitchContraption {
}
