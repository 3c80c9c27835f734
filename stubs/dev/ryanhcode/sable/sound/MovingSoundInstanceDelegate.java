// Stand-in for dev.ryanhcode.sable.sound.MovingSoundInstanceDelegate (host/library code not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.sound;

public class MovingSoundInstanceDelegate {
}
