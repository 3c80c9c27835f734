// Stand-in for Sable's SubLevelLoadingTicketType (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.api.sublevel.ticket;

import com.mojang.serialization.Codec;
import net.minecraft.resources.ResourceLocation;

/** A kind of ticket that keeps a sub-level loaded; {@code T} is the ticket key. */
public final class SubLevelLoadingTicketType<T> {
    private final ResourceLocation id;
    private final Codec<T> keyCodec;

    private SubLevelLoadingTicketType(ResourceLocation id, Codec<T> keyCodec) {
        this.id = id;
        this.keyCodec = keyCodec;
    }

    public static <T> SubLevelLoadingTicketType<T> create(ResourceLocation id, Codec<T> keyCodec) {
        return new SubLevelLoadingTicketType<>(id, keyCodec);
    }

    public ResourceLocation id() {
        return id;
    }

    public Codec<T> keyCodec() {
        return keyCodec;
    }

    @Override
    public String toString() {
        return "SubLevelLoadingTicketType[" + id + "]";
    }
}
