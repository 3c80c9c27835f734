// Stand-in for rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlock (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.cannon_control.cannon_mount;

public class CannonMountBlock {
}
