// Stand-in for com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.ImageChatBubbleData (host/library code not served by any registry): only the members this mod calls.
package com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement;

import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.IChatBubbleData;

import net.minecraft.resources.ResourceLocation;

public record ImageChatBubbleData(int existTick, ResourceLocation background, ResourceLocation texture, int width,
                                  int height, int u, int v, int uWidth, int vHeight, int priority)
        implements IChatBubbleData {
    public static ImageChatBubbleData create(int existTick, ResourceLocation background, ResourceLocation texture,
                                             int width, int height, int u, int v, int uWidth, int vHeight, int priority) {
        return new ImageChatBubbleData(existTick, background, texture, width, height, u, v, uWidth, vHeight, priority);
    }
}
