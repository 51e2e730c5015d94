/*
 * Rewards using a petpet item on a maid, with a per-maid cooldown, when the mod "petpet" is
 * loaded. The interact handler checks server side, the maid and the item, then stores the next
 * allowed time in the maid's persistent data before raising stats and loyalty. An item counts as a
 * petpet item when its registry namespace or path contains "petpet" in any letter case. Loyalty is
 * raised through a reflective search for an add or set method on the maid's class. Any failure
 * there is swallowed.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore;

import com.github.tartaricacid.touhoulittlemaid.api.event.InteractMaidEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.lang.reflect.Method;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 女仆 PetPet 联动（可选依赖）：对女仆使用「petpet」物品时提升女仆状态并尝试增加忠诚度，
 * 每只女仆 5 分钟冷却。
 */
public final class PetPetCompat {
    /**
     * Holds an absolute time, not a remaining count, so the cooldown also passes while the maid is
     * unloaded.
     */
    private static final String KEY_COOLDOWN = "TLPM:PetPetCooldownUntil";
    /** 5 分钟 = 6000 tick */
    private static final long COOLDOWN_TICKS = 20L * 60L * 5L;

    private PetPetCompat() {
    }

    @SubscribeEvent
    public static void onInteractMaid(InteractMaidEvent event) {
        // 未装 PetPet 时直接返回
        if (!ModList.get().isLoaded("petpet")) {
            return;
        }
        EntityMaid maid = event.getMaid();
        if (maid == null || maid.m_9236_().m_5776_() || !TouhouLittleMaidPersonality.isMaid(maid)) {
            return;
        }
        if (!isPetPetItem(event.getStack())) {
            return;
        }
        // The stored value is compared with the level's time. For example, a use at 10000 stores
        // 16000, and the check passes again from exactly 16000 on.
        long now = maid.m_9236_().m_46467_();
        CompoundTag persistent = maid.getPersistentData();
        if (persistent.m_128454_(KEY_COOLDOWN) > now) {
            return;
        }
        // The cooldown is written before the rewards, so a failure in either reward call cannot be
        // retried by immediate reuse.
        persistent.m_128356_(KEY_COOLDOWN, now + COOLDOWN_TICKS);
        MaidStatsStore.change(maid, 1, 0, 0, 1, 0);
        addVanillaLoyalty(maid, 1);
    }

    private static boolean isPetPetItem(ItemStack stack) {
        // Null and empty stacks are rejected before the registry lookup.
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null) {
            return false;
        }
        // Lowercasing with Locale.ROOT makes the match case-insensitive; "petpet" may appear
        // anywhere in the namespace or the path.
        return id.m_135827_().toLowerCase(Locale.ROOT).contains("petpet")
                || id.m_135815_().toLowerCase(Locale.ROOT).contains("petpet");
    }

    /**
     * 尽力给 TLM 原版忠诚度加一点（找不到对应方法就放弃）：优先 addLoyalty，
     * 否则 setLoyalty(getLoyalty()+add)。纯反射、失败无害。
     */
    private static void addVanillaLoyalty(EntityMaid maid, int add) {
        try {
            // The scan uses the first public method in getMethods that has either matching shape
            // and takes one int, then returns. No order between the two names is enforced.
            for (Method method : maid.getClass().getMethods()) {
                switch (method.getName()) {
                    case "addLoyalty" -> {
                        if (method.getParameterCount() == 1 && method.getParameterTypes()[0] == int.class) {
                            method.invoke(maid, add);
                            return;
                        }
                    }
                    case "setLoyalty" -> {
                        if (method.getParameterCount() == 1 && method.getParameterTypes()[0] == int.class) {
                            for (Method getter : maid.getClass().getMethods()) {
                                if (getter.getName().equals("getLoyalty")
                                        && getter.getParameterCount() == 0
                                        && getter.invoke(maid) instanceof Integer current) {
                                    method.invoke(maid, current + add);
                                    return;
                                }
                            }
                        }
                    }
                    default -> {
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // best-effort，失败无害
        }
    }
}
