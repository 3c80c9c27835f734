// Stand-in for net.minecraft.server.level.ServerPlayer (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.server.level;

public class ServerPlayer {
}
