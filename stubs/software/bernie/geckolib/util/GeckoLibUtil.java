// Stand-in for software.bernie.geckolib.util.GeckoLibUtil (host/library code not served by any registry): only the members this mod calls.
package software.bernie.geckolib.util;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;

public final class GeckoLibUtil {
    public static AnimatableInstanceCache createInstanceCache(GeoBlockEntity animatable) {
        return new AnimatableInstanceCache(animatable);
    }

    private GeckoLibUtil() {
    }
}
