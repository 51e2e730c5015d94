/*
 * Builds trinket names and tooltips from the item's registry id. Both overridden methods look up
 * this item's id in BuiltInRegistries on each call and test its path against PERSONALITY_TRINKETS.
 * A match colours the name and main tooltip lines aqua instead of gold and allows an extra
 * light-purple line. Tooltip keys follow item.<namespace>.trinket.<path>.<suffix>; the personality
 * and flavor lines are added only when the current Language has the key, so untranslated items
 * show no raw key.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import cn.ixvemex.touhou_little_maid_personality.integration.CuriosCompat;

import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * 饰品物品。
 * <p>
 * 属于性格饰品（{@link #PERSONALITY_TRINKETS}）的物品，名称与提示以青色显示，并额外显示性格说明。
 */
public class TrinketItem extends Item {

    /**
     * Matched against the path part of the id only, so any item of this class whose path is listed
     * counts, whatever its namespace.
     */
    private static final Set<String> PERSONALITY_TRINKETS = Set.of(
            "bloody_cleaver",
            "broken_halo",
            "burger",
            "buzzing_phone",
            "camera",
            "snow_globe",
            "music_box",
            "golden_prayer_beads",
            "handheld_lantern",
            "insecticide_spray",
            "white_pillow",
            "golden_chalice",
            "ruby_front_view",
            "ornate_quiver",
            "speech_swirl",
            "telescope",
            "coin_pouch",
            "jack_in_the_box",
            "origami_medal",
            "chocolate",
            "teddy_bear_plush",
            "lucky_clover_coin",
            "giant_steak",
            "salad",
            "love_letter",
            "flower_wreath",
            "iron_ring",
            "collar",
            "here_is_johnny",
            "next_step",
            "name_knot"
    );

    /**
     * Stacks in the curios:revelation item tag get a maid prefix component placed before their
     * maid tooltip line.
     */
    private static final TagKey<Item> REVELATION = TagKey.m_203882_(
            Registries.f_256913_,
            new ResourceLocation("curios", "revelation")
    );

    public TrinketItem(Properties properties) {
        // m_41487_(1) is applied on top of whatever properties the caller built.
        super(properties.m_41487_(1));
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        Component base = super.m_7626_(stack);
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        String itemPath = id.m_135815_();
        if (PERSONALITY_TRINKETS.contains(itemPath)) {
            // For example, an item with path camera gets its name recoloured aqua; an unlisted
            // path returns the parent's component unchanged.
            return base.m_6881_().m_130940_(ChatFormatting.AQUA);
        }
        return base;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        String namespace = id.m_135827_();
        String itemPath = id.m_135815_();
        boolean personalityTrinket = PERSONALITY_TRINKETS.contains(itemPath);

        // The player line is shown only when CuriosCompat reports Curios as loaded; the maid line
        // below is added in every case.
        if (CuriosCompat.isCuriosLoaded()) {
            tooltip.add(Component.m_237115_("item.%s.trinket.%s.player".formatted(namespace, itemPath))
                    .m_130940_(personalityTrinket ? ChatFormatting.AQUA : ChatFormatting.GOLD));
        }

        // For the id touhou_little_maid_personality:camera this builds
        // item.touhou_little_maid_personality.trinket.camera.maid.
        MutableComponent maidTooltip = Component.m_237115_("item.%s.trinket.%s.maid".formatted(namespace, itemPath));
        if (stack.m_204117_(REVELATION)) {
            maidTooltip = Component.m_237115_("item.%s.tooltip.maid_prefix".formatted(namespace)).m_7220_(maidTooltip);
        }
        tooltip.add(maidTooltip.m_130940_(personalityTrinket ? ChatFormatting.AQUA : ChatFormatting.GOLD));

        String personalityKey = "item.%s.trinket.%s.personality".formatted(namespace, itemPath);
        // Both checks are needed: an unlisted item gets no personality line even if a translation
        // exists.
        if (personalityTrinket && Language.m_128107_().m_6722_(personalityKey)) {
            tooltip.add(Component.m_237115_(personalityKey).m_130940_(ChatFormatting.LIGHT_PURPLE));
        }

        String flavorKey = "item.%s.trinket.%s.flavor".formatted(namespace, itemPath);
        if (Language.m_128107_().m_6722_(flavorKey)) {
            tooltip.add(Component.m_237115_(flavorKey).m_130940_(ChatFormatting.GRAY));
        }
    }
}
