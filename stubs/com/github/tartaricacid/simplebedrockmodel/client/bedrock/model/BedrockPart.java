// Stand-in for com.github.tartaricacid.simplebedrockmodel.client.bedrock.model.BedrockPart (host/library code not served by any registry): only the members this mod calls.
package com.github.tartaricacid.simplebedrockmodel.client.bedrock.model;

import com.github.tartaricacid.touhoulittlemaid.api.animation.IModelRenderer;

/** A model part's current rotation and the rotation it was built with. */
public class BedrockPart implements IModelRenderer {
    public float xRot;
    public float yRot;
    public float zRot;
    private float initRotX;
    private float initRotZ;

    public float getInitRotX() {
        return this.initRotX;
    }

    public float getInitRotZ() {
        return this.initRotZ;
    }
}
