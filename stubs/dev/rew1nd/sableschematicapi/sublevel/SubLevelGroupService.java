// Stand-in for Sable Schematic API's SubLevelGroupService (not served by any registry): only the members this mod calls.
package dev.rew1nd.sableschematicapi.sublevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import dev.ryanhcode.sable.api.SubLevelHelper;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** Groups of sub-levels that are joined together and are copied or moved as one. */
public final class SubLevelGroupService {
    private SubLevelGroupService() {
    }

    /** Every group of joined sub-levels in every level of the server. */
    public static List<Group> listAll(MinecraftServer server) {
        List<Group> groups = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) continue;
            Set<UUID> seen = new HashSet<>();
            for (SubLevel subLevel : container.getAllSubLevels()) {
                if (subLevel.isRemoved() || seen.contains(subLevel.getUniqueId())) continue;
                Set<UUID> members = new LinkedHashSet<>();
                for (SubLevel member : SubLevelHelper.getConnectedChain(subLevel)) members.add(member.getUniqueId());
                seen.addAll(members);
                groups.add(new Group(members));
            }
        }
        return groups;
    }

    /** One group: the ids of its sub-levels. */
    public record Group(Set<UUID> memberIds) {
    }
}
