// Stand-in for Sable's SubLevelHoldingChunkMap (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.sublevel.storage.holding;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import org.jetbrains.annotations.Nullable;

/** Sub-levels that are loaded but held back, e.g. while their chunks wait to load, and where unloaded ones are saved. */
public class SubLevelHoldingChunkMap {
    private final Map<UUID, ServerSubLevel> holding = new HashMap<>();
    private @Nullable Storage storage;

    public @Nullable ServerSubLevel getHoldingSubLevel(UUID id) {
        return holding.get(id);
    }

    public void hold(ServerSubLevel subLevel) {
        holding.put(subLevel.getUniqueId(), subLevel);
    }

    public void release(UUID id) {
        holding.remove(id);
    }

    /** Where sub-levels are saved; null while there is no save folder. */
    public @Nullable Storage getStorage() {
        return storage;
    }

    public void setStorage(@Nullable Storage storage) {
        this.storage = storage;
    }

    /** The folder of saved sub-level region files. */
    public record Storage(Path folder) {
        public Path getFolder() {
            return folder;
        }
    }
}
