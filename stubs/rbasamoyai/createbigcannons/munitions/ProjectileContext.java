// Stand-in for rbasamoyai.createbigcannons.munitions.ProjectileContext (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.munitions;

public class ProjectileContext {
}
