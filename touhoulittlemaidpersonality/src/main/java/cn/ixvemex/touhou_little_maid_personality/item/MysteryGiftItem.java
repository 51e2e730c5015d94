/*
 * Consumable gift item whose use handler runs only when the level's f_46443_ flag is false. On
 * that side it picks a reward from today's date through rollReward and puts it in the inventory,
 * dropping it if the inventory does not take it. It then shrinks the held stack by one, plays a
 * sound and, on a ServerLevel, spawns particles. Reward choice follows the machine's calendar
 * date, not world time.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.mooncake.LunarCalendar;

import java.time.LocalDate;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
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
 * 神秘礼物——右键消耗 1 个，按当天日期即时给奖励：
 * <ul>
 *   <li>中秋（{@link LunarCalendar#isMidAutumn}）→ 1-2 个月饼</li>
 *   <li>圣诞（{@link LunarCalendar#isChristmas}）→ 8 个节日奖励</li>
 *   <li>其余日子 → 1 个保底奖励——永远不空手</li>
 * </ul>
 *
 * <p>中秋判定优先于圣诞。
 */
public final class MysteryGiftItem extends Item {

  /** 圣诞奖励份数。 */
  private static final int COOKIE_COUNT = 8;
  /**
   * Inclusive bounds for the mid-autumn count; rollReward adds random.m_188503_(MAX - MIN + 1) to
   * MIN.
   */
  private static final int MOONCAKE_MIN = 1;
  private static final int MOONCAKE_MAX = 2;

  public MysteryGiftItem(final Properties properties) {
    super(properties.m_41487_(16));
  }

  /** 名字金色；有自定义名时保留自定义名。 */
  @Override
  public Component m_7626_(final ItemStack stack) {
    if (stack.m_41788_()) {
      return super.m_7626_(stack);
    }
    return Component.m_237115_(m_5524_()).m_130940_(ChatFormatting.GOLD);
  }

  @Override
  public void m_7373_(final ItemStack stack, final Level level, final List<Component> tooltip,
                      final TooltipFlag flag) {
    tooltip.add(Component.m_237115_("item.touhou_little_maid_personality.mystery_gift.tooltip")
        .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
  }

  @Override
  public InteractionResultHolder<ItemStack> m_7203_(final Level level, final Player player, final InteractionHand hand) {
    final ItemStack stack = player.m_21120_(hand);
    // Reward, consumption, sound and particles all sit behind this check; when f_46443_ is true
    // the held stack is returned unchanged.
    if (!level.f_46443_) {
      final ItemStack reward = rollReward(level.m_213780_());
      if (!player.m_150109_().m_36054_(reward)) {
        player.m_36176_(reward, false);   // 背包已满便落地——奖励不丢
      }
      // Exactly one unit is consumed per use, whether the reward went into the inventory or onto
      // the ground.
      stack.m_41774_(1);
      level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
          SoundEvents.f_11749_, SoundSource.PLAYERS, 1.0F, 1.2F);
      // Particles need the ServerLevel subtype; on any other Level the sound still plays but no
      // particles are spawned.
      if (level instanceof ServerLevel server) {
        server.m_8767_(ParticleTypes.f_123810_,
            player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 20, 0.3, 0.5, 0.3, 0.02);
      }
    }
    // f_46443_ is passed as the second argument, so the result differs between the two values of
    // the flag for the same use.
    return InteractionResultHolder.m_19092_(stack, level.f_46443_);
  }

  /**
   * 按当天日期决定奖励：中秋 → 1-2 个月饼；圣诞 → 8 个节日奖励；其余日子 → 1 个保底奖励。恒返非空物品。
   */
  private static ItemStack rollReward(final RandomSource random) {
    // LocalDate.now() uses the JVM's default clock and time zone, so two machines in different
    // zones can give different rewards at the same moment.
    final LocalDate today = LocalDate.now();
    if (LunarCalendar.isMidAutumn(today)) {
      // With MIN 1 and MAX 2 the bound passed is 2, so count is 1 + 0 or 1 + 1.
      final int count = MOONCAKE_MIN + random.m_188503_(MOONCAKE_MAX - MOONCAKE_MIN + 1);
      return new ItemStack(TouhouLittleMaidPersonality.MOONCAKE.get(), count);
    }
    // Reached only when the mid-autumn check fails, so a date matching both yields the mid-autumn
    // reward.
    if (LunarCalendar.isChristmas(today)) {
      return new ItemStack(Items.f_42572_, COOKIE_COUNT);
    }
    return new ItemStack(Items.f_42502_, 1);   // 其余日子：1 个保底奖励
  }
}
