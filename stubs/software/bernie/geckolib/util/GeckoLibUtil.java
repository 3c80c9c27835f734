// Stand-in for software.bernie.geckolib.util.GeckoLibUtil (host/library code not served by any registry): only the members this mod calls.
package software.bernie.geckolib.util;

public class GeckoLibUtil {
}
