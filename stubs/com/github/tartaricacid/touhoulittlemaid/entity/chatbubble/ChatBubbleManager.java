// Stand-in for com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.ChatBubbleManager (host/library code not served by any registry): only the members this mod calls.
package com.github.tartaricacid.touhoulittlemaid.entity.chatbubble;

public class ChatBubbleManager {
    private final ChatBubbleDataCollection chatBubbles = new ChatBubbleDataCollection();
    private long nextKey;

    public ChatBubbleDataCollection getChatBubbleDataCollection() {
        return this.chatBubbles;
    }

    public long addChatBubble(IChatBubbleData data) {
        long key = this.nextKey++;
        this.chatBubbles.put(key, data);
        return key;
    }

    public void removeChatBubble(long key) {
        this.chatBubbles.remove(key);
    }
}
