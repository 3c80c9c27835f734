// Stand-in for net.createmod.catnip.animation.AnimationTickHolder (host/library code not served by any registry): only the members this mod calls.
package net.createmod.catnip.animation;

public class AnimationTickHolder {
}
