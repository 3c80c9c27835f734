// Stand-in for com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.ChatBubbleManager (host/library code not served by any registry): only the members this mod calls.
package com.github.tartaricacid.touhoulittlemaid.entity.chatbubble;

public class ChatBubbleManager {
}
