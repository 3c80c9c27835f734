// Stand-in for software.bernie.geckolib.renderer.GeoBlockRenderer (host/library code not served by any registry): only the members this mod calls.
package software.bernie.geckolib.renderer;

public class GeoBlockRenderer<T> {
}
