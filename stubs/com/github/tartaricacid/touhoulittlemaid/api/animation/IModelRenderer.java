// Stand-in for com.github.tartaricacid.touhoulittlemaid.api.animation.IModelRenderer (host/library code not served by any registry): only the members this mod calls.
package com.github.tartaricacid.touhoulittlemaid.api.animation;

public interface IModelRenderer {
}
