// Stand-in for com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.ExtraMaidBrainManager (host/library code not served by any registry): only the members this mod calls.
package com.github.tartaricacid.touhoulittlemaid.entity.ai.brain;

import java.util.ArrayList;
import java.util.List;

import com.github.tartaricacid.touhoulittlemaid.api.entity.ai.IExtraMaidBrain;

public class ExtraMaidBrainManager {
    private final List<IExtraMaidBrain> extraBrains = new ArrayList<>();

    public void addExtraMaidBrain(IExtraMaidBrain brain) {
        this.extraBrains.add(brain);
    }
}
