// Stand-in for Ponder's PonderTagRegistrationHelper (not served by any registry): only the members this mod calls.
package net.createmod.ponder.api.registration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

/** Collects the registered tags and the components added to each. */
public class PonderTagRegistrationHelper<T> {
    private final Map<ResourceLocation, TagBuilder> tags = new HashMap<>();
    private final Map<ResourceLocation, List<T>> members = new HashMap<>();

    public TagBuilder registerTag(ResourceLocation id) {
        TagBuilder builder = new TagBuilder(id);
        tags.put(id, builder);
        return builder;
    }

    public Tag<T> addToTag(ResourceLocation id) {
        return new Tag<>(members.computeIfAbsent(id, key -> new ArrayList<>()));
    }

    /** Whether the tag was registered (register() called on its builder). */
    public boolean isRegistered(ResourceLocation id) {
        return tags.containsKey(id) && tags.get(id).registered;
    }

    /** The components added to the tag. */
    public List<T> getMembers(ResourceLocation id) {
        return List.copyOf(members.getOrDefault(id, List.of()));
    }

    public static final class TagBuilder {
        public final ResourceLocation id;
        private String title;
        private String description;
        private ItemLike icon;
        private boolean inIndex;
        private boolean registered;

        TagBuilder(ResourceLocation id) {
            this.id = id;
        }

        public TagBuilder addToIndex() {
            inIndex = true;
            return this;
        }

        /**
         * Keeps the item as icon whatever both flags say, whereas Ponder sets the icon only when
         * useAsIcon is true.
         */
        public TagBuilder item(ItemLike item, boolean useAsIcon, boolean useAsMainItem) {
            icon = item;
            return this;
        }

        public TagBuilder title(String title) {
            this.title = title;
            return this;
        }

        public TagBuilder description(String description) {
            this.description = description;
            return this;
        }

        /**
         * Only sets the flag isRegistered reads, whereas Ponder adds the tag to its registry here.
         */
        public void register() {
            registered = true;
        }
    }

    public static final class Tag<T> {
        private final List<T> members;

        Tag(List<T> members) {
            this.members = members;
        }

        public Tag<T> add(T component) {
            members.add(component);
            return this;
        }
    }
}
