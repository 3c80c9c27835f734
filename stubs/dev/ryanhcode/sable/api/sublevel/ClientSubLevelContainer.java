// Stand-in for Sable's ClientSubLevelContainer (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.api.sublevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import dev.ryanhcode.sable.network.client.ClientSableInterpolationState;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.client.multiplayer.ClientLevel;
import org.jetbrains.annotations.Nullable;

/** The sub-levels a client knows of, with the clock that interpolates their snapshots. */
public class ClientSubLevelContainer extends SubLevelContainer {
    private final ClientSableInterpolationState interpolation = new ClientSableInterpolationState();

    public ClientSubLevelContainer(ClientLevel level) {
        super(level);
    }

    @Override
    public ClientLevel getLevel() {
        return (ClientLevel) super.getLevel();
    }

    @Override
    public @Nullable ClientSubLevel getSubLevel(UUID id) {
        return (ClientSubLevel) super.getSubLevel(id);
    }

    @Override
    public @Nullable ClientSubLevel getSubLevel(int x, int z) {
        return (ClientSubLevel) super.getSubLevel(x, z);
    }

    @Override
    public List<ClientSubLevel> getAllSubLevels() {
        List<ClientSubLevel> result = new ArrayList<>();
        for (SubLevel subLevel : super.getAllSubLevels()) result.add((ClientSubLevel) subLevel);
        return result;
    }

    public ClientSableInterpolationState getInterpolation() {
        return interpolation;
    }

    /** Adds a sub-level the server announced, in a free plot. */
    public ClientSubLevel createSubLevel(UUID id) {
        ClientSubLevel subLevel = new ClientSubLevel(getLevel(), id, allocatePlot());
        addSubLevel(subLevel);
        return subLevel;
    }
}
