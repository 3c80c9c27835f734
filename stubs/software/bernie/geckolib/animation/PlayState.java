// Stand-in for software.bernie.geckolib.animation.PlayState (host/library code not served by any registry): only the members this mod calls.
package software.bernie.geckolib.animation;

public enum PlayState {
    CONTINUE,
    STOP
}
