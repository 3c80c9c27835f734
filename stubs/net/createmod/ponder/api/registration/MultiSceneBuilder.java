// Stand-in for Ponder's MultiSceneBuilder (not served by any registry): only the members this mod calls.
package net.createmod.ponder.api.registration;

import java.util.ArrayList;
import java.util.List;

import net.createmod.ponder.api.scene.PonderStoryBoard;
import net.minecraft.resources.ResourceLocation;

/** The storyboards of one set of components, each with its schematic and tags. */
public class MultiSceneBuilder {
    private final List<?> components;
    private final List<StoryBoardEntry> storyBoards = new ArrayList<>();

    MultiSceneBuilder(List<?> components) {
        this.components = components;
    }

    public MultiSceneBuilder addStoryBoard(ResourceLocation schematic, PonderStoryBoard storyBoard,
            ResourceLocation... tags) {
        storyBoards.add(new StoryBoardEntry(schematic, storyBoard, List.of(tags)));
        return this;
    }

    public List<?> getComponents() {
        return components;
    }

    public List<StoryBoardEntry> getStoryBoards() {
        return List.copyOf(storyBoards);
    }

    public record StoryBoardEntry(ResourceLocation schematic, PonderStoryBoard board, List<ResourceLocation> tags) {
    }
}
