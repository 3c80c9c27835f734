// Stand-in for com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.ImageChatBubbleData (host/library code not served by any registry): only the members this mod calls.
package com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement;

public class ImageChatBubbleData {
}
