// Stand-in for Minecraft's drinkable potion: drinking gives its effects and leaves a glass bottle.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.Level;

/**
 * Drinking gives the potion's own effects server-side; vanilla also gives custom effects, spares
 * creative stacks and adds a bottle even when some remain.
 */
public class PotionItem extends Item {
    public PotionItem(Properties properties) {
        super(properties);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 32;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
        if (contents != null && !level.isClientSide()) {
            contents.potion().ifPresent(potion -> potion.value().getEffects().forEach(e ->
                    entity.addEffect(new MobEffectInstance(e.getEffect(), e.getDuration(), e.getAmplifier()))));
        }
        stack.shrink(1);
        return stack.isEmpty() ? new ItemStack(Items.GLASS_BOTTLE) : stack;
    }
}
