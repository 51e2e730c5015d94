/*
 * A food item (nutrition 4, saturation modifier 0.6, stacks of 16) that runs normal eating and
 * then, on the server for players only, picks one of three equally likely outcomes: instant
 * healing, a top-up of hunger and saturation, or instant damage, each announced in chat.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class MooncakeItem extends Item {
    /**
     * Levels are 1-based; the effect amplifier is level - 1, so level 20 gives amplifier 19 and
     * level 5 gives amplifier 4.
     */
    private static final int HEAL_LEVEL = 20;
    private static final int HARM_LEVEL = 5;
    /**
     * Added to both the food level and saturation, and each result is capped at 20.
     */
    private static final int RESTORE_POINTS = 20;

    public MooncakeItem(Properties properties) {
        super(properties.stacksTo(16)
                .food(new FoodProperties.Builder()
                        .nutrition(4)
                        .saturationModifier(0.6F)
                        .build()));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.touhou_little_maid_personality.mooncake.tooltip")
                .withStyle(ChatFormatting.GOLD));
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity livingEntity) {
        // Normal food consumption runs first, so each outcome comes on top of the usual nutrition.
        ItemStack result = super.finishUsingItem(stack, level, livingEntity);
        if (!level.isClientSide && livingEntity instanceof Player player) {
            // nextInt(3) returns 0, 1 or 2, each with a one-in-three chance; 2 falls through to
            // default.
            switch (level.getRandom().nextInt(3)) {
                case 0 -> {
                    // The effect lasts only 1 tick because instant effects apply once when added.
                    player.addEffect(new MobEffectInstance(MobEffects.HEAL, 1, HEAL_LEVEL - 1));
                    player.displayClientMessage(
                            Component.translatable("message.touhou_little_maid_personality.mooncake.good")
                                    .withStyle(ChatFormatting.GREEN),
                            false
                    );
                }
                case 1 -> {
                    FoodData foodData = player.getFoodData();
                    // Example: food 15 becomes min(20, 35) = 20, and saturation 3.5 becomes
                    // min(20, 23.5) = 20.
                    foodData.setFoodLevel(Math.min(20, foodData.getFoodLevel() + RESTORE_POINTS));
                    foodData.setSaturation(Math.min(20.0F, foodData.getSaturationLevel() + RESTORE_POINTS));
                    // Passing false sends the message to chat rather than the action bar.
                    player.displayClientMessage(
                            Component.translatable("message.touhou_little_maid_personality.mooncake.sweet")
                                    .withStyle(ChatFormatting.YELLOW),
                            false
                    );
                }
                default -> {
                    player.addEffect(new MobEffectInstance(MobEffects.HARM, 1, HARM_LEVEL - 1));
                    player.displayClientMessage(
                            Component.translatable("message.touhou_little_maid_personality.mooncake.iron")
                                    .withStyle(ChatFormatting.RED),
                            false
                    );
                }
            }
        }
        return result;
    }
}
