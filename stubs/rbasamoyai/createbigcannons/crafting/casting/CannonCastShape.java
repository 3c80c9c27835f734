// Stand-in for rbasamoyai.createbigcannons.crafting.casting.CannonCastShape (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.crafting.casting;

public final class CannonCastShape {
    public static final CannonCastShape AUTOCANNON_BREECH = new CannonCastShape("autocannon_breech");
    public static final CannonCastShape AUTOCANNON_BARREL = new CannonCastShape("autocannon_barrel");

    private final String name;

    private CannonCastShape(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
