// Stand-in for Minecraft's ComponentContents (not served by any registry): the own text of a component.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The text of these contents alone, without siblings. */
    String getText();
}
