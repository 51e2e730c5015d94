/*
 * Tags suspicious stews crafted with one of four spell-mod flowers and grants an effect when one
 * is eaten. onCrafted stamps the flower's type into the stew's NBT under KEY_STEW_TYPE, onTooltip
 * shows that type, and onUseFinish applies the matching effect on the server. stewTypeOf is the
 * shared reader: it returns null for a non-stew, a missing or non-string entry, or an empty
 * string, so untyped stews pass through all three handlers unchanged.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 用法术模组的花合成谜之炖菜时记录炖菜类型，食用后按类型给予对应效果。
 */
@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality")
public final class SuspiciousStewFeature {

    public static final String SPELL_MOD_ID = "touhou_little_maid_spell";

    /**
     * 600 ticks is 30 seconds at 20 ticks per second; amplifier 0 is the lowest level.
     */
    private static final int DURATION_TICKS = 600;
    private static final int AMPLIFIER = 0;

    /** 炖菜类型在物品 NBT 中的键。 */
    public static final String KEY_STEW_TYPE = "TLMP_StewType";

    private static final ResourceLocation JINGXU_YOULAN =
            ResourceLocation.fromNamespaceAndPath(SPELL_MOD_ID, "jingxu_youlan");
    private static final ResourceLocation YUE_LINGLAN =
            ResourceLocation.fromNamespaceAndPath(SPELL_MOD_ID, "yue_linglan");
    private static final ResourceLocation SCARLET_ZHUHUA =
            ResourceLocation.fromNamespaceAndPath(SPELL_MOD_ID, "scarlet_zhuhua");
    private static final ResourceLocation STAR_GLOW_FLOWER_CLUSTER =
            ResourceLocation.fromNamespaceAndPath(SPELL_MOD_ID, "star_glow_flower_cluster");

    /** 花的物品 id 到炖菜类型的映射。 */
    private static final Map<ResourceLocation, String> FLOWER_TYPES = Map.of(
            JINGXU_YOULAN, "jingxu_youlan",
            YUE_LINGLAN, "yue_linglan",
            SCARLET_ZHUHUA, "scarlet_zhuhua",
            STAR_GLOW_FLOWER_CLUSTER, "star_glow_flower_cluster");

    private SuspiciousStewFeature() {
    }

    /** 合成炖菜时根据合成格中第一朵匹配的花写入炖菜类型。 */
    @SubscribeEvent
    public static void onCrafted(PlayerEvent.ItemCraftedEvent event) {
        ItemStack crafted = event.getCrafting();
        if (crafted.m_41619_() || !crafted.m_150930_(Items.f_42718_)) {
            return;
        }
        // A stew that already carries a type keeps it.
        if (stewTypeOf(crafted) != null) {
            return;
        }
        Container inventory = event.getInventory();
        if (inventory == null) {
            return;
        }
        // Slots are scanned in container order and the first flower wins, e.g. a stew made with
        // yue_linglan in slot 1 and scarlet_zhuhua in slot 4 becomes yue_linglan.
        for (int i = 0; i < inventory.m_6643_(); i++) {
            String type = flowerTypeOf(inventory.m_8020_(i));
            if (type != null) {
                writeStewType(crafted, type);
                return;
            }
        }
    }

    /** 食用完炖菜后在服务端施加对应效果。 */
    @SubscribeEvent
    public static void onUseFinish(LivingEntityUseItemEvent.Finish event) {
        String stewType = stewTypeOf(event.getItem());
        if (stewType == null) {
            return;
        }
        LivingEntity entity = event.getEntity();
        // Client-side finishes are ignored, so the effects are only applied once, on the server.
        if (entity.m_9236_().m_5776_()) {
            return;
        }
        apply(entity, stewType);
    }

    /** 在物品提示中显示炖菜类型。 */
    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        String stewType = stewTypeOf(event.getItemStack());
        if (stewType == null) {
            return;
        }
        // e.g. a yue_linglan stew shows the key
        // item.touhou_little_maid_personality.stew.yue_linglan in gold.
        event.getToolTip().add(
                Component.m_237115_("item.touhou_little_maid_personality.stew." + stewType)
                        .m_130940_(ChatFormatting.GOLD));
    }

    private static void apply(LivingEntity entity, String stewType) {
        switch (stewType) {
            // jingxu_youlan calls m_21219_ on the eater; the other types add effects with the same
            // 30-second duration and amplifier, and yue_linglan adds two of them.
            case "jingxu_youlan" -> entity.m_21219_();
            case "yue_linglan" -> {
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, DURATION_TICKS, AMPLIFIER));
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, DURATION_TICKS, AMPLIFIER));
            }
            case "scarlet_zhuhua" -> entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, DURATION_TICKS, AMPLIFIER));
            case "star_glow_flower_cluster" -> entity.m_7292_(new MobEffectInstance(MobEffects.f_19619_, DURATION_TICKS, AMPLIFIER));
            // A stored type with no case here has no effect.
            default -> {
            }
        }
    }

    /** 读取炖菜类型；不是炖菜或没有记录时返回 null。 */
    private static String stewTypeOf(ItemStack stack) {
        if (stack.m_41619_() || !stack.m_150930_(Items.f_42718_)) {
            return null;
        }
        CompoundTag tag = stack.m_41783_();
        // NBT type id 8 is the string tag, so a value stored under this key with any other type is
        // treated as absent.
        if (tag == null || !tag.m_128425_(KEY_STEW_TYPE, 8)) {
            return null;
        }
        String type = tag.m_128461_(KEY_STEW_TYPE);
        return type.isEmpty() ? null : type;
    }

    private static void writeStewType(ItemStack stack, String stewType) {
        // Creates the stack's tag if it has none before storing the type.
        stack.m_41784_().m_128359_(KEY_STEW_TYPE, stewType);
    }

    private static String flowerTypeOf(ItemStack stack) {
        if (stack.m_41619_()) {
            return null;
        }
        // Items without a registry key, or not in FLOWER_TYPES, give null.
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return key == null ? null : FLOWER_TYPES.get(key);
    }
}
