// Stand-in for com.github.tartaricacid.touhoulittlemaid.api.entity.ai.IExtraMaidBrain (host/library code not served by any registry): only the members this mod calls.
package com.github.tartaricacid.touhoulittlemaid.api.entity.ai;

public class IExtraMaidBrain {
}
