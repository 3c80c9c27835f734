// Stand-in for Minecraft's CommandSourceStack (not served by any registry): who runs a command, where and with which rights.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Entity entity;
    private final int permissionLevel;
    private Component lastFeedback;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Entity entity, int permissionLevel) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public Entity getEntity() {
        return entity;
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /**
     * Only records the message, ignoring broadcastToAdmins; Minecraft delivers it to the source
     * and, with that flag set, may also pass it on to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        lastFeedback = message.get();
    }

    public void sendSystemMessage(Component message) {
        lastFeedback = message;
    }

    /** The last feedback this source was sent. */
    public Component lastFeedback() {
        return lastFeedback;
    }
}
