// Stand-in for Catnip's LangBuilder (not served by any registry): only the members this mod calls.
package net.createmod.catnip.lang;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Builds a line of text from a mod's translation keys and writes it into a goggle tooltip. */
public class LangBuilder {
    private final String namespace;
    private MutableComponent component;

    public LangBuilder(String namespace) {
        this.namespace = namespace;
    }

    /** Appends the translation of namespace.key with its arguments. */
    public LangBuilder translate(String key, Object... args) {
        MutableComponent part = Component.translatable(namespace + "." + key, args);
        component = component == null ? part : component.append(part);
        return this;
    }

    /** Adds the line to the tooltip, indented by four spaces per level. */
    public void forGoggles(List<? super MutableComponent> tooltip, int indents) {
        tooltip.add(Component.literal(" ".repeat(4 + 4 * indents)).append(component == null ? Component.empty() : component));
    }
}
