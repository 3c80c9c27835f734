// Stand-in for rbasamoyai.createbigcannons.multiloader.NetworkPlatform (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.multiloader;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class NetworkPlatform {
    public static void sendToClientTracking(Object packet, Entity entity) {
    }

    public static void sendToClientPlayer(Object packet, ServerPlayer player) {
    }

    private NetworkPlatform() {
    }
}
