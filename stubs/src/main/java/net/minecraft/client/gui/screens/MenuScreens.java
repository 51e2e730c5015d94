// Stand-in for the client's table of menu screens: which screen shows each menu type. When a menu opens for the
// client's own player, the client's copy of the menu is built from the data the server wrote and its screen opens.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

import java.util.HashMap;
import java.util.Map;

public final class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {
    }

    public static <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> type,
                                                                                    ScreenConstructor<M, U> factory) {
        if (SCREENS.putIfAbsent(type, factory) != null) {
            throw new IllegalStateException("Duplicate attempt to register a screen for " + type);
        }
    }

    public static <M extends AbstractContainerMenu, U extends Screen> void m_96206_(MenuType<? extends M> type,
                                                                                   ScreenConstructor<M, U> factory) {
        register(type, factory);
    }

    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }

    /** Opens the screen registered for the menu type; without one the menu is not shown. */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, Minecraft minecraft, int windowId,
                                                                 Component title, RegistryFriendlyByteBuf data) {
        ScreenConstructor<T, ?> factory = (ScreenConstructor<T, ?>) SCREENS.get(type);
        // A type with no screen returns silently here; the game logs a warning.
        if (factory == null || minecraft.player == null) {
            return;
        }
        T menu = type.create(windowId, minecraft.player.getInventory(), data);
        minecraft.player.containerMenu = menu;
        minecraft.player.f_36096_ = menu;
        minecraft.setScreen(factory.create(menu, minecraft.player.getInventory(), title));
    }
}
