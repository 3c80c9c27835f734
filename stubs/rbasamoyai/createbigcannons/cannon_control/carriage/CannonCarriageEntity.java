// Stand-in for rbasamoyai.createbigcannons.cannon_control.carriage.CannonCarriageEntity (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.cannon_control.carriage;

public class CannonCarriageEntity {
}
