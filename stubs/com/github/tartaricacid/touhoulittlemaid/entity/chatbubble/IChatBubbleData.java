// Stand-in for com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.IChatBubbleData (host/library code not served by any registry): only the members this mod calls.
package com.github.tartaricacid.touhoulittlemaid.entity.chatbubble;

import net.minecraft.resources.ResourceLocation;

public interface IChatBubbleData {
    ResourceLocation TYPE_2 = ResourceLocation.fromNamespaceAndPath("touhou_little_maid", "textures/chat_bubble/type_2.png");

    int priority();
}
