// Stand-in for Minecraft's ComponentSerialization (not served by any registry): only the members this mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.StreamCodec;

/** Components on the wire: contents (plain text, or a translation key with fallback and arguments), style and siblings. */
public final class ComponentSerialization {
    /**
     * Minecraft's trusted codec encodes components as NBT through the full component codec,
     * carrying every content type and every style field. This stub writes its own byte layout
     * instead, holding only plain or translatable contents, the colour and five decorations, so
     * its bytes do not match Minecraft's.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC =
            StreamCodec.of(ComponentSerialization::write, ComponentSerialization::read);

    private ComponentSerialization() {
    }

    private static void write(RegistryFriendlyByteBuf buf, Component component) {
        if (component.getContents() instanceof TranslatableContents translatable) {
            buf.writeBoolean(true);
            buf.writeUtf(translatable.getKey());
            buf.writeBoolean(translatable.getFallback() != null);
            if (translatable.getFallback() != null) buf.writeUtf(translatable.getFallback());
            Object[] args = translatable.getArgs() == null ? new Object[0] : translatable.getArgs();
            buf.writeVarInt(args.length);
            // Arguments that are not components travel as their text.
            for (Object arg : args) write(buf, arg instanceof Component c ? c : Component.literal(String.valueOf(arg)));
        } else {
            buf.writeBoolean(false);
            buf.writeUtf(component.getContents().getText());
        }
        Style style = component.getStyle();
        buf.writeBoolean(style.getColor() != null);
        if (style.getColor() != null) buf.writeInt(style.getColor());
        buf.writeBoolean(style.isBold());
        buf.writeBoolean(style.isItalic());
        buf.writeBoolean(style.isUnderlined());
        buf.writeBoolean(style.isStrikethrough());
        buf.writeBoolean(style.isObfuscated());
        buf.writeVarInt(component.getSiblings().size());
        for (Component sibling : component.getSiblings()) write(buf, sibling);
    }

    private static Component read(RegistryFriendlyByteBuf buf) {
        MutableComponent component;
        if (buf.readBoolean()) {
            String key = buf.readUtf();
            String fallback = buf.readBoolean() ? buf.readUtf() : null;
            Object[] args = new Object[buf.readVarInt()];
            for (int i = 0; i < args.length; i++) args[i] = read(buf);
            component = new MutableComponent(new TranslatableContents(key, fallback, args.length == 0 ? null : args));
        } else {
            component = new MutableComponent(new PlainTextContents(buf.readUtf()));
        }
        Style style = Style.EMPTY;
        if (buf.readBoolean()) style = style.withColor(buf.readInt());
        ChatFormatting[] flags = {ChatFormatting.BOLD, ChatFormatting.ITALIC, ChatFormatting.UNDERLINE,
                ChatFormatting.STRIKETHROUGH, ChatFormatting.OBFUSCATED};
        for (ChatFormatting flag : flags) if (buf.readBoolean()) style = style.applyFormat(flag);
        component.setStyle(style);
        int siblings = buf.readVarInt();
        for (int i = 0; i < siblings; i++) component.append(read(buf));
        return component;
    }
}
