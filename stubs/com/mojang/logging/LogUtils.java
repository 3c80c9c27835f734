// Stand-in for com.mojang.logging.LogUtils (host/library code not served by any registry): only the members this mod calls.
package com.mojang.logging;

public class LogUtils {
}
