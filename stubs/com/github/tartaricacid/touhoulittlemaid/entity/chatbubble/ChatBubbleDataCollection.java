// Stand-in for com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.ChatBubbleDataCollection (host/library code not served by any registry): only the members this mod calls.
package com.github.tartaricacid.touhoulittlemaid.entity.chatbubble;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

public class ChatBubbleDataCollection extends Long2ObjectLinkedOpenHashMap<IChatBubbleData> {
}
