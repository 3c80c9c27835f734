// Stand-in for software.bernie.geckolib.cache.object.BakedGeoModel (host/library code not served by any registry): only the members this mod calls.
package software.bernie.geckolib.cache.object;

public class BakedGeoModel {
}
