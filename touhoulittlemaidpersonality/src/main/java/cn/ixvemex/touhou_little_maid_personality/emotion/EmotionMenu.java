/*
 * Menu for a maid that opens on her entity id and adds nothing to the base maid container. TYPE
 * rebuilds the menu on the client from an int read off the open buffer, and create supplies the
 * server-side provider with a translated title.
 */
package cn.ixvemex.touhou_little_maid_personality.emotion;

import com.github.tartaricacid.touhoulittlemaid.inventory.container.AbstractMaidContainer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;

public final class EmotionMenu extends AbstractMaidContainer {
    /**
     * The buffer must begin with the maid's entity id as an int.
     */
    public static final MenuType<EmotionMenu> TYPE = IMenuTypeExtension.create((windowId, inventory, data) ->
            new EmotionMenu(windowId, inventory, data.readInt()));

    public EmotionMenu(int windowId, Inventory inventory, int entityId) {
        super(TYPE, windowId, inventory, entityId);
    }

    public static MenuProvider create(int entityId) {
        return new MenuProvider() {
            public Component getDisplayName() {
                return Component.translatable("gui.touhou_little_maid_personality.tab");
            }

            public AbstractContainerMenu createMenu(int windowId, Inventory inventory, Player player) {
                return new EmotionMenu(windowId, inventory, entityId);
            }
        };
    }

    /**
     * Always EMPTY, so shift-clicking moves nothing in this menu.
     */
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
