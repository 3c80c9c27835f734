// Stand-in for com.yuushya.modelling.utils.YuushyaUtils (host/library code not served by any registry): only the members this mod calls.
package com.yuushya.modelling.utils;

public class YuushyaUtils {
}
