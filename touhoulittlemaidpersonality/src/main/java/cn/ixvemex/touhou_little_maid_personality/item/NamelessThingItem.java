/*
 * Consumable item whose use, when f_46443_ is false, draws a random name from
 * LootTrinketMaidBauble.TRINKETS. It looks the name up in the item registry under this mod's
 * namespace and gives the found item to the player, dropping it if the inventory does not take it.
 * The held stack shrinks by one and a sound plays only when a registered item was found; otherwise
 * the use changes nothing.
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
 * 无名小物——右键消耗 1 个，从 {@link LootTrinketMaidBauble#TRINKETS} 随机给一件饰品。
 *
 * <p>与 {@link MysteryGiftItem} 同样的流程：掷骰 → 给奖 → 消耗 1 个；与日期无关，任意日可用。
 * 若未抽到已注册的饰品，则不消耗。
 */
public class NamelessThingItem extends Item {
  public NamelessThingItem(final Properties properties) {
    super(properties);
  }

  @Override
  public void m_7373_(final ItemStack stack, final Level level, final List<Component> tooltip, final TooltipFlag flag) {
    tooltip.add(Component.m_237115_("item.touhou_little_maid_personality.nameless_thing.tooltip")
        .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
  }

  @Override
  public InteractionResultHolder<ItemStack> m_7203_(final Level level, final Player player, final InteractionHand hand) {
    final ItemStack stack = player.m_21120_(hand);
    if (!level.f_46443_) {
      // A null result means every attempt landed on an unregistered name; the held stack is then
      // left unconsumed.
      final Item trinketItem = rollTrinket(level.m_213780_());
      if (trinketItem != null) {
        final ItemStack reward = new ItemStack(trinketItem);
        if (!player.m_150109_().m_36054_(reward)) {
          player.m_36176_(reward, false);
        }
        // The consumption and sound sit inside the null check, so a failed draw costs nothing and
        // plays no sound.
        stack.m_41774_(1);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            SoundEvents.f_144243_, SoundSource.PLAYERS, 1.0F, 1.2F);
      }
    }
    return InteractionResultHolder.m_19092_(stack, level.f_46443_);
  }

  /** 从 {@link LootTrinketMaidBauble#TRINKETS} 随机掷一件饰品，最多尝试列表长度次。跳过未注册的（空气视作无效）。 */
  private static Item rollTrinket(final RandomSource random) {
    final String[] trinkets = LootTrinketMaidBauble.TRINKETS;
    // Attempts are capped at the array length and draws may repeat, so with 3 names of which 1 is
    // registered, all 3 draws can still miss. An empty array skips the loop and returns null.
    for (int attempt = 0; attempt < trinkets.length; attempt++) {
      final Item item = BuiltInRegistries.f_257033_.m_7745_(
          ResourceLocation.fromNamespaceAndPath("touhou_little_maid_personality",
              trinkets[random.m_188503_(trinkets.length)]));
      // A lookup equal to Items.f_41852_ counts as a miss and the loop draws again; any other item
      // is returned at once.
      if (item != Items.f_41852_) {
        return item;
      }
    }
    return null;  // 所有尝试都未抽到已注册的饰品
  }
}
