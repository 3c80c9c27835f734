// Stand-in for dev.ryanhcode.sable.api.SubLevelAssemblyHelper (host/library code not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.api;

public class SubLevelAssemblyHelper {
}
