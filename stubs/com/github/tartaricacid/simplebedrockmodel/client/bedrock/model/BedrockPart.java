// Stand-in for com.github.tartaricacid.simplebedrockmodel.client.bedrock.model.BedrockPart (host/library code not served by any registry): only the members this mod calls.
package com.github.tartaricacid.simplebedrockmodel.client.bedrock.model;

public class BedrockPart {
}
