// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterMenuScreensEvent (not served by any registry): posted on the mod bus to pair menu types with their screens, kept in MenuScreens.
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterMenuScreensEvent extends Event implements IModBusEvent {
    private final Map<MenuType<?>, ScreenConstructor<?, ?>> screens = new LinkedHashMap<>();

    public <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> menuType,
            ScreenConstructor<M, U> screenConstructor) {
        screens.put(menuType, screenConstructor);
        MenuScreens.register(menuType, screenConstructor);
    }

    public Map<MenuType<?>, ScreenConstructor<?, ?>> getScreens() {
        return Collections.unmodifiableMap(screens);
    }

    /**
     * Builds the screen for an opened menu (Minecraft names this MenuScreens.ScreenConstructor). The screen type is bound
     * by Screen alone: with a Screen & MenuAccess bound, javac cannot infer the type of the lambdas this mod passes.
     */
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
