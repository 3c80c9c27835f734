// Stand-in for Minecraft's Advancement (not served by any registry): only the members this mod calls.
package net.minecraft.advancements;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public record Advancement(Optional<ResourceLocation> parent) {
    public static class Builder {
        private ResourceLocation parent;

        public static Builder advancement() {
            return new Builder();
        }

        public Builder parent(ResourceLocation parent) {
            this.parent = parent;
            return this;
        }

        public Advancement build() {
            return new Advancement(Optional.ofNullable(parent));
        }
    }
}
