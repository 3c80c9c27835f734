// Stand-in for dev.ryanhcode.sable.api.entity.EntitySubLevelUtil (host/library code not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.api.entity;

public class EntitySubLevelUtil {
}
