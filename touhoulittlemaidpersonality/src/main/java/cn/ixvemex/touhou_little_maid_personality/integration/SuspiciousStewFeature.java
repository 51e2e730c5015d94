/*
 * Turns suspicious stew crafted with one of four flowers from the spell mod into a custom stew. On
 * the craft event it scans the crafting grid, strips the vanilla stew-effects component and writes
 * a type string into the stack's custom tag. When any living entity finishes using a stew that
 * carries that tag, the server applies the matching effect set. The tooltip handler reads the same
 * tag to add a translated gold line. The three handlers share only the tag key and the type
 * strings, which also serve as translation-key suffixes and as the switch cases in apply.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;

import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * 按所用花朵，决定可疑的炖菜的效果（均为 30 秒、0 级）：
 * <ul>
 *   <li>jingxu_youlan → 食用后清除自身的所有状态效果</li>
 *   <li>yue_linglan → 食用后获得伤害抗性与生命恢复</li>
 *   <li>scarlet_zhuhua → 食用后获得力量</li>
 *   <li>star_glow_flower_cluster → 食用后自身发光</li>
 * </ul>
 *
 * 触发条件：玩家合成可疑的炖菜时，扫描合成栏各格中的这四种花，命中任意一朵即生效。
 *
 * 实现说明：根据所用花读出效果类型，用一根 {@code TLMP_StewType} 标签区分该菜；喝掉时若带此标签则套用对应效果。
 * 制作时先清掉原版的 SUSPICIOUS_STEW_EFFECTS 成分，再写入该标签。
 */
@EventBusSubscriber(modid = "touhou_little_maid_personality")
public final class SuspiciousStewFeature {

    /** 这四种花所属的模组。 */
    public static final String SPELL_MOD_ID = "touhou_little_maid_spell";

    /** 由哪种花决定的炖菜类型。与提示文本 {@code item.touhou_little_maid_personality.stew.<type>} 对应。 */
    public static final String KEY_STEW_TYPE = "TLMP_StewType";

    /**
     * 30 seconds at 20 ticks per second gives 600 ticks.
     */
    private static final int DURATION_TICKS = 30 * 20;
    /**
     * Amplifier 0 is effect level I.
     */
    private static final int AMPLIFIER = 0;

    private static final ResourceLocation JINGXU_YOULAN =
            ResourceLocation.fromNamespaceAndPath(SPELL_MOD_ID, "jingxu_youlan");
    private static final ResourceLocation YUE_LINGLAN =
            ResourceLocation.fromNamespaceAndPath(SPELL_MOD_ID, "yue_linglan");
    private static final ResourceLocation SCARLET_ZHUHUA =
            ResourceLocation.fromNamespaceAndPath(SPELL_MOD_ID, "scarlet_zhuhua");
    private static final ResourceLocation STAR_GLOW_FLOWER_CLUSTER =
            ResourceLocation.fromNamespaceAndPath(SPELL_MOD_ID, "star_glow_flower_cluster");

    /** 四朵花 → 效果类型。 */
    private static final Map<ResourceLocation, String> FLOWER_TYPES = Map.of(
            JINGXU_YOULAN, "jingxu_youlan",
            YUE_LINGLAN, "yue_linglan",
            SCARLET_ZHUHUA, "scarlet_zhuhua",
            STAR_GLOW_FLOWER_CLUSTER, "star_glow_flower_cluster");

    /**
     * Holds only static event handlers, so it is never instantiated.
     */
    private SuspiciousStewFeature() {
    }

    /**
     * The first grid slot, in container order, that holds a known flower decides the type, and
     * later flowers are ignored; for example, yue_linglan in slot 2 and scarlet_zhuhua in slot 5
     * yields yue_linglan.
     */
    @SubscribeEvent
    public static void onCrafted(PlayerEvent.ItemCraftedEvent event) {
        ItemStack crafted = event.getCrafting();
        // Any other crafted result is left as it is.
        if (crafted.isEmpty() || !crafted.is(Items.SUSPICIOUS_STEW)) {
            return;
        }
        Container grid = event.getInventory();
        // With no grid there is nothing to scan, so the stew keeps its vanilla effects.
        if (grid == null) {
            return;
        }
        for (int i = 0; i < grid.getContainerSize(); i++) {
            String type = flowerTypeOf(grid.getItem(i));
            if (type != null) {
                // 先清掉原版成分，再写入本类型
                crafted.remove(DataComponents.SUSPICIOUS_STEW_EFFECTS);
                // Writes onto the stack returned by getCrafting, the same one whose effects
                // component was just removed.
                writeStewType(crafted, type);
                // Returning here keeps a second flower from overwriting the type.
                return;
            }
        }
    }

    /**
     * Fires for any living entity that finishes using an item, not only players.
     */
    @SubscribeEvent
    public static void onUseFinish(LivingEntityUseItemEvent.Finish event) {
        String type = stewTypeOf(event.getItem());
        if (type == null) {
            return;
        }
        if (event.getEntity() instanceof LivingEntity user) {
            // Effects are added only on the server side; the client copy of the event does
            // nothing.
            if (user.level().isClientSide()) {
                return;
            }
            apply(user, type);
        }
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        String type = stewTypeOf(event.getItemStack());
        if (type == null) {
            return;
        }
        // The type becomes the key suffix, e.g. yue_linglan gives
        // item.touhou_little_maid_personality.stew.yue_linglan.
        event.getToolTip().add(
                Component.translatable("item.touhou_little_maid_personality.stew." + type)
                        .withStyle(ChatFormatting.GOLD));
    }

    private static void apply(LivingEntity user, String type) {
        switch (type) {
            // Clearing effects ignores DURATION_TICKS and AMPLIFIER.
            case "jingxu_youlan" -> user.removeAllEffects();
            case "yue_linglan" -> {
                user.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, DURATION_TICKS, AMPLIFIER));
                user.addEffect(new MobEffectInstance(MobEffects.REGENERATION, DURATION_TICKS, AMPLIFIER));
            }
            case "scarlet_zhuhua" ->
                    user.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, DURATION_TICKS, AMPLIFIER));
            case "star_glow_flower_cluster" ->
                    user.addEffect(new MobEffectInstance(MobEffects.GLOWING, DURATION_TICKS, AMPLIFIER));
            // A type string outside the four cases, for example one edited into the tag by hand,
            // has no effect.
            default -> { }
        }
    }

    /** 可疑的炖菜带有效的效果类型（{@link #KEY_STEW_TYPE}）时返回该类型，否则返回 null。 */
    private static String stewTypeOf(ItemStack stack) {
        if (stack.isEmpty() || !stack.is(Items.SUSPICIOUS_STEW)) {
            return null;
        }
        CompoundTag tag = TouhouLittleMaidPersonality.tagOf(stack);
        // The key must be stored as an NBT string; a key of any other tag type counts as absent.
        if (tag == null || !tag.contains(KEY_STEW_TYPE, Tag.TAG_STRING)) {
            return null;
        }
        String type = tag.getString(KEY_STEW_TYPE);
        // An empty string is treated the same as no type.
        return type.isEmpty() ? null : type;
    }

    private static void writeStewType(ItemStack stack, String type) {
        TouhouLittleMaidPersonality.editTag(stack, tag -> tag.putString(KEY_STEW_TYPE, type));
    }

    /** 该物品属于哪种花的效果类型（非这四种花则返回 null）。 */
    private static String flowerTypeOf(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        // Looks up the item's registry id in FLOWER_TYPES; any item outside the four flowers, such
        // as minecraft:poppy, gives null.
        return FLOWER_TYPES.get(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }
}
