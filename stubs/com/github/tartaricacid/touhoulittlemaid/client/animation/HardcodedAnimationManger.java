// Stand-in for com.github.tartaricacid.touhoulittlemaid.client.animation.HardcodedAnimationManger (host/library code not served by any registry): only the members this mod calls.
package com.github.tartaricacid.touhoulittlemaid.client.animation;

public class HardcodedAnimationManger {
}
