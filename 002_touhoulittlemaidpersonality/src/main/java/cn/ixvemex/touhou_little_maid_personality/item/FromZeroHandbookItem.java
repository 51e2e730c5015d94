/*
 * Opens a guide book when the item is used, reaching Patchouli's API only through reflection so
 * the class loads whether or not Patchouli is present. The static block resolves the API instance
 * and its openBookGUI method once. On use, the server invokes that method for the player, the
 * client only reports success, and an unavailable method makes the use pass.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import java.lang.reflect.Method;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * ✿ FromZeroHandbookItem ✿ — 手册物品。
 *
 * <p>右键时在服务端通过反射调用 Patchouli 的 openBookGUI 打开书 {@code touhou_little_maid_personality:from_zero}；
 * 未安装 Patchouli 时不做任何事。
 */
public class FromZeroHandbookItem extends Item {

    public static final String BOOK_ID = "touhou_little_maid_personality:from_zero";

    /** 反射取得的 Patchouli API 实例与 openBookGUI 方法；不可用时为 null。 */
    private static final Object API;
    private static final java.lang.reflect.Method OPEN_BOOK_GUI;

    static {
        Object api = null;
        java.lang.reflect.Method open = null;
        try {
            Class<?> apiClass = Class.forName("vazkii.patchouli.api.PatchouliAPI");
            // get is static, hence the null receiver. The interface method is looked up only when
            // an instance came back, so a non-null OPEN_BOOK_GUI implies a non-null API.
            api = apiClass.getMethod("get").invoke(null);
            if (api != null) {
                Class<?> apiIface = Class.forName("vazkii.patchouli.api.PatchouliAPI$IPatchouliAPI");
                open = apiIface.getMethod("openBookGUI", ServerPlayer.class, ResourceLocation.class);
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Patchouli 不可用 —— 留 null。
        }
        API = api;
        OPEN_BOOK_GUI = open;
    }

    public FromZeroHandbookItem() {
        super(new Properties().m_41487_(1));
    }

    /** openBookGUI 可用即视为已安装 Patchouli。 */
    public static boolean isPatchouliLoaded() {
        return OPEN_BOOK_GUI != null;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Without the method, the use passes on both sides and no success result is shown.
        if (!isPatchouliLoaded()) {
            return InteractionResultHolder.m_19098_(stack);
        }
        // The client returns success without opening anything; the book is opened by the server
        // call below.
        if (level.m_5776_()) {
            return InteractionResultHolder.m_19090_(stack);
        }
        // 服务端：为玩家打开书。
        if (player instanceof ServerPlayer sp) {
            try {
                // If the invoke throws, the use passes instead of succeeding; the sound plays only
                // after a successful call.
                OPEN_BOOK_GUI.invoke(API, sp, new ResourceLocation(BOOK_ID));
                player.m_5496_(SoundEvents.f_11713_, 1.0F, 0.85F);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // 调用失败时放行。
                return InteractionResultHolder.m_19098_(stack);
            }
        }
        return InteractionResultHolder.m_19090_(stack);
    }
}
