/*
 * Turns one held stack into a random registered trinket. When level.f_46443_ is false, m_7203_
 * calls rollTrinket, which draws names from LootTrinketMaidBauble.TRINKETS and looks each one up
 * in the item registry. The reward goes into the inventory or is dropped, one item is removed from
 * the held stack, and a sound plays. The tooltip method only adds one grey italic translated line.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import cn.ixvemex.touhou_little_maid_personality.integration.LootTrinketMaidBauble;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * 不知为何物了。
 * <p>
 * <b>右键</b>随机获得一件<strong>已注册的</strong>饰品物品（见 {@link LootTrinketMaidBauble#TRINKETS}），
 * 并消耗自身。
 */
public class NamelessThingItem extends Item {

    public NamelessThingItem(Properties properties) {
        super(properties);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.touhou_little_maid_personality.nameless_thing.tooltip")
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Rolling, giving and consuming happen only when level.f_46443_ is false; otherwise the
        // stack comes back untouched in the same result holder.
        if (!level.f_46443_) {
            RandomSource rng = level.m_213780_();
            Item rewardItem = rollTrinket(rng);
            // When no registered trinket was found, the held stack is kept and nothing is given,
            // so the item is not used up without a reward.
            if (rewardItem == null) {
                return InteractionResultHolder.m_19092_(stack, level.f_46443_);
            }
            ItemStack reward = new ItemStack(rewardItem);
            // If m_36054_ on the inventory returns false, the reward is passed to m_36176_ instead
            // of being lost.
            if (!player.m_150109_().m_36054_(reward)) {
                player.m_36176_(reward, false);
            }
            // Shrinks only after the reward has been handed out; for example, a stack of 3 becomes
            // 2.
            stack.m_41774_(1);
            level.m_6263_(
                    null,
                    player.m_20185_(),
                    player.m_20186_(),
                    player.m_20189_(),
                    SoundEvents.f_144243_,
                    SoundSource.PLAYERS,
                    1.0F,
                    1.2F);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    private static Item rollTrinket(RandomSource rng) {
        // Makes as many random draws as TRINKETS has entries, with replacement, so some names may
        // be drawn twice and others not at all, and null can come back even when some name is
        // registered.
        int pickAttempts = LootTrinketMaidBauble.TRINKETS.length;
        for (int i = 0; i < pickAttempts; i++) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                    "touhou_little_maid_personality",
                    LootTrinketMaidBauble.TRINKETS[rng.m_188503_(LootTrinketMaidBauble.TRINKETS.length)]
            );
            Item it = BuiltInRegistries.f_257033_.m_7745_(id);
            // A lookup equal to Items.f_41852_ counts as not registered, and the loop draws again.
            if (it != Items.f_41852_) {
                return it;
            }
        }
        // null tells the caller that every draw missed.
        return null;
    }
}
