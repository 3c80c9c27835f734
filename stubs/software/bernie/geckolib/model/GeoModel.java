// Stand-in for software.bernie.geckolib.model.GeoModel (host/library code not served by any registry): only the members this mod calls.
package software.bernie.geckolib.model;

public class GeoModel<T> {
}
