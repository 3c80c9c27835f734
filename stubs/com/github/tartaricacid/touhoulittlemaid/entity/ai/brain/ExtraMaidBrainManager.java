// Stand-in for com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.ExtraMaidBrainManager (host/library code not served by any registry): only the members this mod calls.
package com.github.tartaricacid.touhoulittlemaid.entity.ai.brain;

public class ExtraMaidBrainManager {
}
