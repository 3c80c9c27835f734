// Stand-in for Sable Schematic API's BlueprintSaveSession (not served by any registry): only the members this mod calls.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.jetbrains.annotations.Nullable;

/** The state of one blueprint save: the frames being saved and the blocks written so far. */
public class BlueprintSaveSession {
    private final ServerLevel level;
    private final List<SubLevelSaveFrame> frames = new ArrayList<>();
    private final List<BlueprintSavedBlock> savedBlocks = new ArrayList<>();

    public BlueprintSaveSession(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel level() {
        return level;
    }

    public List<SubLevelSaveFrame> frames() {
        return List.copyOf(frames);
    }

    public void addFrame(SubLevelSaveFrame frame) {
        frames.add(frame);
    }

    /** The blueprint id of the frame saving sub-level {@code source}, or null. */
    public @Nullable Integer blueprintId(UUID source) {
        for (SubLevelSaveFrame frame : frames) if (frame.sourceUuid().equals(source)) return frame.blueprintId();
        return null;
    }

    /** The blueprint reference of level block {@code pos}, if it lies in a saved frame's plot. */
    public Optional<BlueprintBlockRef> blockRef(BlockPos pos) {
        for (SubLevelSaveFrame frame : frames) {
            if (frame.subLevel().getPlot().contains(pos)) {
                return Optional.of(new BlueprintBlockRef(frame.blueprintId(), pos.subtract(frame.blocksOrigin())));
            }
        }
        return Optional.empty();
    }

    public SavedBlocks savedBlocks() {
        return new SavedBlocks(List.copyOf(savedBlocks));
    }

    public void addSavedBlock(BlueprintSavedBlock block) {
        savedBlocks.add(block);
    }

    /** The blocks saved so far. */
    public record SavedBlocks(List<BlueprintSavedBlock> blocks) {
    }
}
