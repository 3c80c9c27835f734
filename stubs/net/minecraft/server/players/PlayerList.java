// Stand-in for Minecraft's PlayerList (not served by any registry): the players on a server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(players);
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    public int getPlayerCount() {
        return players.size();
    }

    /** Adds the player to the server and to its level. */
    public void placeNewPlayer(ServerPlayer player) {
        // Only lists the player and adds it to its level, while Minecraft's version also sends the
        // client its login packets and announces the join.
        players.add(player);
        player.serverLevel().addNewPlayer(player);
    }

    public void remove(ServerPlayer player) {
        if (!players.remove(player)) return;
        ServerLevel level = player.serverLevel();
        level.removePlayerImmediately(player, net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

    public MinecraftServer getServer() {
        return server;
    }
}
