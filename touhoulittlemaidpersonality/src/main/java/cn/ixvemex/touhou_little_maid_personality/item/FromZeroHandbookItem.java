/*
 * Opens the From Zero guide book through Patchouli, which is found by reflection, so the class
 * still loads when that mod is absent. The API object and its openBookGUI method are looked up
 * once, into static fields. If either lookup fails, using the item returns m_19098_. On the
 * server, the book named by BOOK_ID is opened for the ServerPlayer and a page sound plays.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class FromZeroHandbookItem extends Item {
    public static final String BOOK_ID = "touhou_little_maid_personality:from_zero";

    private static final Object API = resolveApi();
    /**
     * This must stay declared after API. Static fields initialize in textual order and
     * resolveOpenMethod reads API, so swapping the two would leave this field null.
     */
    private static final Method OPEN_BOOK_GUI = resolveOpenMethod();

    public FromZeroHandbookItem() {
        super(new Item.Properties().m_41487_(1));
    }

    private static Object resolveApi() {
        try {
            Class<?> patchouliAPI = Class.forName("vazkii.patchouli.api.PatchouliAPI");
            return patchouliAPI.getMethod("get").invoke(null);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    private static Method resolveOpenMethod() {
        if (API == null) {
            return null;
        }
        try {
            Class<?> apiClass = Class.forName("vazkii.patchouli.api.PatchouliAPI$IPatchouliAPI");
            return apiClass.getMethod("openBookGUI", ServerPlayer.class, ResourceLocation.class);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    /**
     * Returns true only when both lookups succeeded, because OPEN_BOOK_GUI is set to null whenever
     * API is null.
     */
    public static boolean isPatchouliLoaded() {
        return OPEN_BOOK_GUI != null;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!isPatchouliLoaded()) {
            return InteractionResultHolder.m_19098_(stack);
        }
        if (level.m_5776_()) {
            return InteractionResultHolder.m_19090_(stack);
        }
        // A player on the server that is not a ServerPlayer skips opening the book and falls
        // through to m_19090_.
        if (player instanceof ServerPlayer serverPlayer) {
            try {
                OPEN_BOOK_GUI.invoke(API, serverPlayer, new ResourceLocation(BOOK_ID));
                player.m_5496_(SoundEvents.f_11713_, 1.0F, 0.85F);
            } catch (ReflectiveOperationException | LinkageError e) {
                return InteractionResultHolder.m_19098_(stack);
            }
        }
        return InteractionResultHolder.m_19090_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltipComponents, TooltipFlag flag) {
        tooltipComponents.add(Component.m_237115_("item.touhou_little_maid_personality.from_zero_handbook.tooltip"));
    }
}
