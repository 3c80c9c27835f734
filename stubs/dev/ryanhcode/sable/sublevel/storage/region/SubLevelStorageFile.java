// Stand-in for dev.ryanhcode.sable.sublevel.storage.region.SubLevelStorageFile (host/library code not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.sublevel.storage.region;

public class SubLevelStorageFile {
}
