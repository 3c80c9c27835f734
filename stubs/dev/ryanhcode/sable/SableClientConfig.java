// Stand-in for dev.ryanhcode.sable.SableClientConfig (host/library code not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable;

public class SableClientConfig {
}
