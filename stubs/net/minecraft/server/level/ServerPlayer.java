// Stand-in for Minecraft's ServerPlayer (not served by any registry): a player on the server with its connection, game mode and open menu.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.Consumer;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private int containerCounter;
    private boolean disconnected;
    private int permissionLevel;
    private Component lastMessage;
    private final List<ItemStack> sentSlots = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID id, String name) {
        super(level, BlockPos.ZERO, 0.0F, id, name);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    public boolean setGameMode(GameType gameType) {
        return gameMode.changeGameModeForPlayer(gameType);
    }

    @Override
    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public void disconnect() {
        disconnected = true;
        server.getPlayerList().remove(this);
    }

    /** After the tick, as the host's menu sync does, each slot of the inventory menu that changed goes to the client. */
    @Override
    public void tick() {
        super.tick();
        for (Slot slot : inventoryMenu.slots) {
            while (sentSlots.size() <= slot.index) sentSlots.add(ItemStack.EMPTY);
            if (ItemStack.matches(sentSlots.get(slot.index), slot.getItem())) continue;
            ItemStack sent = slot.getItem().copy();
            sentSlots.set(slot.index, sent);
            int containerId = inventoryMenu.containerId, index = slot.index;
            NetworkRegistry.sendHostPacket(this, PacketFlow.CLIENTBOUND,
                    () -> Minecraft.getInstance().getConnection().handleContainerSetSlot(containerId, index, sent.copy()));
        }
    }

    private void nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
    }

    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        return openMenu(provider, null);
    }

    /**
     * Makes the server's menu, then, as the host's open-screen packet does, has the client make its menu of the same type
     * from the extra data written here and open the screen registered for that type.
     */
    @Override
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        byte[] extraData = null;
        if (extraDataWriter != null) {
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
            try {
                extraDataWriter.accept(buffer);
                extraData = ByteBufUtil.getBytes(buffer);
            } finally {
                buffer.release();
            }
        }
        byte[] data = extraData;
        Component title = provider.getDisplayName();
        NetworkRegistry.sendHostPacket(this, PacketFlow.CLIENTBOUND, () -> {
            Minecraft minecraft = Minecraft.getInstance();
            MenuScreens.create(menu.getType(), minecraft, menu.containerId, title, data == null ? null
                    : new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(data), minecraft.level.registryAccess()));
        });
        return OptionalInt.of(containerCounter);
    }

    /** Closes the open menu; as the host's close packet does, the client then closes its menu and screen. */
    @Override
    public void closeContainer() {
        NetworkRegistry.sendHostPacket(this, PacketFlow.CLIENTBOUND, () -> {
            if (Minecraft.getInstance().player instanceof LocalPlayer client) client.clientSideCloseContainer();
        });
        doCloseContainer();
    }

    /** Closes the open menu on the server alone, as when the client closed it. */
    public void doCloseContainer() {
        containerMenu.removed(this);
        super.closeContainer();
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        this.lastMessage = message;
    }

    public void sendSystemMessage(Component message) {
        this.lastMessage = message;
    }

    /** The last message shown to this player. */
    public Component lastMessage() {
        return lastMessage;
    }
}
