// Stand-in for dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension (host/library code not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.mixinterface.clip_overwrite;

public class ClipContextExtension {
}
