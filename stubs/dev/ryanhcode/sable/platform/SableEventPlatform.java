// Stand-in for dev.ryanhcode.sable.platform.SableEventPlatform (host/library code not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.platform;

public class SableEventPlatform {
}
