/*
 * Defines a single-stack item whose displayed name colour and tooltip lines depend on its registry
 * path. One fixed set of paths marks personality trinkets. Those get an aqua name and aqua tooltip
 * lines, and may also show personality lines. A second set only tints the name. Each tooltip line
 * comes from a translation key built from the item's namespace and path. The player line appears
 * only when CuriosCompat reports Curios loaded, and optional lines appear only when their
 * translation exists.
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

public class TrinketItem extends Item {

    /**
     * Registry paths of personality trinkets. Membership makes the name and the player and maid
     * lines aqua, and enables the personality lines.
     */
    private static final Set<String> PERSONALITY_TRINKETS = Set.of(
            "bloody_butcher", "unfinished_dream", "krabby_patty", "living_the_good_life",
            "freeze_this_moment", "snow_in_a_globe", "echoes_of_days_past", "insatiable",
            "a_patch_of_light", "exterminator", "daydream", "vessel_of_sin",
            "red_stone_of_aja", "dead_shot", "jarring_noise", "stargazer",
            "grandet", "moment_of_surprise", "glory_of_courage", "reserved_sweetness",
            "spiritual_comfort", "fortunes_gift", "giant_steak", "healthy_diet",
            "budding_affection", "child_of_the_forest", "the_ordinary", "pet_collar", "here_is_johnny",
            "next_step", "name_knot"
    );
    /**
     * Item tag curios:revelation. Stacks in it get the maid prefix prepended to the maid line.
     */
    private static final TagKey<Item> REVELATION = TagKey.create(
            Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("curios", "revelation")
    );
    /**
     * These paths get an aqua name only; their tooltip lines stay gold because they are not in the
     * personality set.
     */
    private static final Set<String> BLUE_NAME_TRINKETS = Set.of(
            "rainbow_heart_bracelet",
            "the_red_thread_of_fate"
    );

    public TrinketItem(Properties properties) {
        // Forces a max stack size of 1 regardless of the properties passed in.
        super(properties.stacksTo(1));
    }

    @Override
    public net.minecraft.network.chat.Component getName(ItemStack stack) {
        net.minecraft.network.chat.Component name = super.getName(stack);
        String path = BuiltInRegistries.ITEM.getKey(this).getPath();
        if (PERSONALITY_TRINKETS.contains(path) || BLUE_NAME_TRINKETS.contains(path)) {
            // Copies first, so the component returned by super is styled without being changed.
            return name.copy().withStyle(ChatFormatting.AQUA);
        }
        return name;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext level,
                                List<net.minecraft.network.chat.Component> tooltip, TooltipFlag flag) {
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(this);
        String path = key.getPath();
        boolean personalityTrinket = PERSONALITY_TRINKETS.contains(path);
        if (CuriosCompat.isCuriosLoaded()) {
            // For example, path "daydream" gives item.<namespace>.trinket.daydream.player.
            tooltip.add(Component.translatable(
                            "item." + key.getNamespace() + ".trinket." + path + ".player")
                    .withStyle(personalityTrinket ? ChatFormatting.AQUA : ChatFormatting.GOLD));
        }

        // The maid line is added on every call, whether or not Curios is loaded.
        MutableComponent maid = Component.translatable(
                "item." + key.getNamespace() + ".trinket." + path + ".maid");
        if (stack.is(REVELATION)) {
            maid = Component.translatable("item." + key.getNamespace() + ".tooltip.maid_prefix").append(maid);
        }
        tooltip.add(maid.withStyle(personalityTrinket ? ChatFormatting.AQUA : ChatFormatting.GOLD));

        String personalityKey = "item." + key.getNamespace() + ".trinket." + path + ".personality";
        // The Language.has check keeps raw untranslated keys out of the tooltip. Items outside the
        // personality set never show these lines.
        if (personalityTrinket && Language.getInstance().has(personalityKey)) {
            tooltip.add(Component.translatable(personalityKey)
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        String personalityExtraKey = "item." + key.getNamespace() + ".trinket." + path + ".personality_extra";
        if (personalityTrinket && Language.getInstance().has(personalityExtraKey)) {
            tooltip.add(Component.translatable(personalityExtraKey)
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }

        // The flavor line applies to any trinket, personality or not, whenever it is translated.
        String flavorKey = "item." + key.getNamespace() + ".trinket." + path + ".flavor";
        if (Language.getInstance().has(flavorKey)) {
            tooltip.add(Component.translatable(flavorKey)
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
