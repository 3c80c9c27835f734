// Stand-in for software.bernie.geckolib.animatable.GeoBlockEntity (host/library code not served by any registry): only the members this mod calls.
package software.bernie.geckolib.animatable;

public interface GeoBlockEntity {
}
