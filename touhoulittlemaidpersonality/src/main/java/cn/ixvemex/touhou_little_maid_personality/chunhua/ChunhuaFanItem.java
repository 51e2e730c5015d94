/*
 * Turns a bow item into a launcher for petal arrows of rotating types instead of ordinary arrows.
 * On release, players go through Forge's loose event and the vanilla ammo rules, while other
 * shooters skip ammo and may fire a wider fan. firePetalVolley and customArrow both draw types
 * from one static pointer, so every shooter advances the same type sequence. Draw strength comes
 * from a sped-up version of the vanilla charge curve. The enchantment hooks block two enchantments
 * and always allow the one read as multishot.
 */
package cn.ixvemex.touhou_little_maid_personality.chunhua;

import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.ForgeEventFactory;

import org.jetbrains.annotations.Nullable;

/** 花扇：可附魔的弓类武器，射出的不是普通箭而是按花样轮换的花弹。 */
public class ChunhuaFanItem extends BowItem {

    /** 拉弦蓄力速度倍率（相对原版弓）。 */
    public static final float DRAW_SPEED_MULTIPLIER = 1.5F;

    /** 花弹初速 = 蓄力度 × 3 × 此倍率（原版箭 = 蓄力度 × 3）。 */
    public static final float ARROW_SPEED_MULTIPLIER = 2.0F;

    /** 原版满蓄力拉满弦的 tick 数。 */
    private static final float VANILLA_FULL_DRAW_TICKS = 20.0F;

    /** 普通单位一轮射出的花弹数。 */
    static final int REGULAR_VOLLEY = 1;

    /** 自然女仆一轮射出的花弹数。 */
    static final int NATURE_MAID_VOLLEY = 3;

    /** 多弹时相邻花弹之间的偏航夹角（度）。 */
    private static final float FAN_YAW_STEP = 12.0F;

    /** 多重射击时三层的俯仰偏移（度）。 */
    private static final float[] BURST_PITCH_OFFSETS = {-8.0F, 0.0F, 8.0F};

    /**
     * 全局花样循环指针：所有带花扇的单位共用同一套花样序列，
     * 逐发依次取下一种花样，类型完全平均、无随机性。
     */
    private static int volleyRotation = 0;

    /** 取下一轮花样窗口并推进指针（一次拉弦取一次）。 */
    static int takeVolleyWindow(int count) {
        // The caller gets the first slot, and the pointer moves past the whole window. For
        // example, with the pointer at 2 and count 3, this returns 2 and the callers use slots 2,
        // 3 and 4, each taken modulo the number of types.
        int start = volleyRotation;
        volleyRotation = (volleyRotation + count) % ChunhuaArrowType.values().length;
        return start;
    }

    /** 单位每次拉弦射出的花弹数：自然女仆 {@link #NATURE_MAID_VOLLEY}，其余（含玩家）{@link #REGULAR_VOLLEY}。 */
    static int volleySizeOf(LivingEntity shooter) {
        // Players are checked first, so they always fire one petal whatever personality data they
        // carry.
        if (shooter instanceof Player) return REGULAR_VOLLEY;
        // 性格编号 53：自然女仆
        if (TouhouLittleMaidPersonality.isMaid(shooter)
                && PersonalityLogic.hasPersonality(shooter, 53)) {
            return NATURE_MAID_VOLLEY;
        }
        return REGULAR_VOLLEY;
    }

    public ChunhuaFanItem() {
        super(new Item.Properties().m_41487_(1));
    }

    @Override
    public boolean m_8120_(ItemStack stack) {
        return true;
    }

    /** 按 {@link #DRAW_SPEED_MULTIPLIER} 加速后的蓄力时间，按原版 (t²+2t)/3 曲线取 tick 对应的力度。 */
    public static float getChunhuaPowerForTime(int ticksCharged) {
        // The charge is scaled so full draw takes fewer ticks. For example, 10 ticks gives t =
        // 10*1.5/20 = 0.75 and power = (0.5625+1.5)/3 ≈ 0.69. From 14 ticks on, t exceeds 1 and
        // the power is clamped.
        float t = ticksCharged * DRAW_SPEED_MULTIPLIER / VANILLA_FULL_DRAW_TICKS;
        float power = (t * t + t * 2.0F) / 3.0F;
        // Clamping keeps the arrow speed at or below power 1 × 3 × 2 = 6.
        if (power > 1.0F) {
            power = 1.0F;
        }
        return power;
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        // 弹药来自普通箭，但射出的花样完全由花扇决定。
        int chargedTicks = this.m_8105_(stack) - timeLeft;
        // The player branch ends in an unconditional return, so the code below runs only for
        // non-player shooters.
        if (entity instanceof Player player) {
            boolean infiniteAmmo = player.m_150110_().f_35937_ || EnchantmentHelper.m_44843_(Enchantments.f_44952_, stack) > 0;
            ItemStack ammo = player.m_6298_(stack);
            // 与原版弓一致：抽到弹药，或创造模式/无限附魔时视为有弹药。
            boolean hasAmmo = infiniteAmmo || !ammo.m_41619_();
            // Forge handlers may change the charge. A negative value cancels the shot before any
            // ammo is touched.
            chargedTicks = ForgeEventFactory.onArrowLoose(stack, level, player, chargedTicks, hasAmmo);
            if (chargedTicks < 0) {
                return;
            }
            // With no ammo found, only the infinite case goes on, using a plain arrow stack so
            // that the persistence check below has an item to inspect.
            if (ammo.m_41619_()) {
                if (!infiniteAmmo) {
                    return;
                }
                ammo = new ItemStack(Items.f_42412_);
            }
            float power = getChunhuaPowerForTime(chargedTicks);
            // A 1-tick release gives power ≈ 0.052 and fires nothing. A 2-tick release gives ≈
            // 0.1075 and fires.
            if (power < 0.1F) {
                return;
            }
            // This is decided before the stack is shrunk, because shrinking could empty the stack
            // that the infinity test reads.
            boolean ammoPersists = player.m_150110_().f_35937_
                    || (ammo.m_41720_() instanceof ArrowItem arrowItem
                    && arrowItem.isInfinite(ammo, stack, player));
            // Arrows are spawned only on the server side, while the sound below plays on both
            // sides.
            if (!level.f_46443_) {
                // Player shots always use a volley of one, even where volleySizeOf would be used
                // for other shooters.
                this.firePetalVolley(stack, level, player, power, REGULAR_VOLLEY);
            }
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11687_, SoundSource.PLAYERS, 1.0F,
                    1.0F / (level.m_213780_().m_188501_() * 0.4F + 1.2F) + power * 0.5F);
            // 非创造且非无限时消耗一支弹药，用尽则移出背包。
            if (!ammoPersists && !player.m_150110_().f_35937_) {
                ammo.m_41774_(1);
                if (ammo.m_41619_()) {
                    player.m_150109_().m_36057_(ammo);
                }
            }
            // The use statistic is credited to this item whenever a player shot gets past all the
            // early returns.
            player.m_36246_(Stats.f_12982_.m_12902_(this));
            return;
        }
        // 非玩家单位无需弹药；每轮花弹数见 volleySizeOf。
        float power = getChunhuaPowerForTime(chargedTicks);
        // Non-players use the same 0.1 cutoff, but there is no loose event and no ammo check.
        if (power < 0.1F) {
            return;
        }
        if (!level.f_46443_) {
            // Nature maids get three petals here and other mobs get one.
            this.firePetalVolley(stack, level, entity, power, volleySizeOf(entity));
        }
        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11687_, SoundSource.PLAYERS, 1.0F,
                1.0F / (level.m_213780_().m_188501_() * 0.4F + 1.2F) + power * 0.5F);
    }

    /**
     * 释放一轮花弹：{@code volleySize} 支同时射出，类型按 {@link #takeVolleyWindow} 给出的全局序列
     * 逐发平均推进，锥形散开恒为 {@link #FAN_YAW_STEP}。附魔（力量/冲击/火矢/多重射击）成套继承。
     */
    private void firePetalVolley(ItemStack fan, Level level, LivingEntity shooter, float power, int volleySize) {
        // For example, power 0.5 gives speed 0.5 × 3 × 2 = 3.
        float speed = power * 3.0F * ARROW_SPEED_MULTIPLIER;
        boolean multiShot = EnchantmentHelper.m_44843_(Enchantments.f_44959_, fan) > 0;
        int powerLvl = EnchantmentHelper.m_44843_(Enchantments.f_44988_, fan);
        int punchLvl = EnchantmentHelper.m_44843_(Enchantments.f_44989_, fan);
        boolean flame = EnchantmentHelper.m_44843_(Enchantments.f_44990_, fan) > 0;
        ChunhuaArrowType[] values = ChunhuaArrowType.values();
        // The window is taken once per volley, so a three-petal volley fills three consecutive
        // slots in the shared sequence.
        int start = takeVolleyWindow(volleySize);
        for (int i = 0; i < volleySize; i++) {
            ChunhuaArrowType type = values[(start + i) % values.length];
            // The petals are centred on the aim. With volleySize 3, i = 0, 1, 2 gives yaw offsets
            // of −12, 0 and +12 degrees, and a single petal gets 0.
            float yaw = volleySize > 1 ? (i - (volleySize - 1) / 2.0F) * FAN_YAW_STEP : 0.0F;
            // Multishot fires each petal three times at pitch −8, 0 and +8, so a three-petal
            // volley becomes nine arrows.
            if (multiShot) {
                for (float pitch : BURST_PITCH_OFFSETS) {
                    fireOnePetalArrow(level, shooter, type, yaw, pitch, speed, power, powerLvl, punchLvl, flame);
                }
            } else {
                fireOnePetalArrow(level, shooter, type, yaw, 0.0F, speed, power, powerLvl, punchLvl, flame);
            }
        }
    }

    private void fireOnePetalArrow(Level level, LivingEntity shooter, ChunhuaArrowType type,
                                   float yawOffset, float pitchOffset, float speed, float power,
                                   int powerLvl, int punchLvl, boolean flame) {
        ChunhuaArrowEntity arrow = type.create(level, shooter);
        // The offsets are added to the shooter's current angles, so the spread follows wherever
        // the shooter is facing.
        arrow.m_37251_(shooter, shooter.m_146909_() + pitchOffset, shooter.m_146908_() + yawOffset, 0.0F, speed, 0.0F);
        // 标记为齐射弹片，加入世界时不再补扇叶。
        arrow.volleyExtra = true;
        // The damage does not depend on power. For example, a baseDamage of 6 gives 1.0, and power
        // level 2 adds (1.0+0.5)/2 = 0.75, for 1.75 in total.
        double damage = type.baseDamage / 6.0;
        if (powerLvl > 0) {
            damage += (powerLvl * 0.5 + 0.5) / 2.0;
        }
        arrow.m_36781_(damage);
        if (punchLvl > 0) {
            arrow.m_36735_(punchLvl);
        }
        if (flame) {
            arrow.m_20254_(100);
        }
        level.m_7967_(arrow);
    }

    @Override
    public AbstractArrow customArrow(AbstractArrow arrow) {
        // Petal arrows and client-side arrows are returned unchanged, so a replacement is never
        // replaced again.
        if (arrow instanceof ChunhuaArrowEntity || arrow.m_9236_().f_46443_) {
            return arrow;
        }
        // Without a living owner there is no fan to read enchantments from, so the arrow is kept
        // as it is.
        if (!(arrow.m_19749_() instanceof LivingEntity shooter)) {
            return arrow;
        }
        // 非花弹的箭替换为花弹，花样取全局序列的下一种。
        ChunhuaArrowType type = ChunhuaArrowType.values()[takeVolleyWindow(REGULAR_VOLLEY)];
        ChunhuaArrowEntity replacement = type.create(arrow.m_9236_(), shooter);
        // Only the position is copied from the original arrow.
        replacement.m_6034_(arrow.m_20185_(), arrow.m_20186_(), arrow.m_20189_());
        // This can be the empty stack, and then only the original arrow's burning and knockback
        // carry over.
        ItemStack fan = ChunhuaMobSupport.heldFan(shooter);
        double damage = type.baseDamage / 6.0;
        int powerLvl = 0;
        int punchLvl = 0;
        boolean flame = arrow.m_6060_();
        if (!fan.m_41619_()) {
            powerLvl = EnchantmentHelper.m_44843_(Enchantments.f_44988_, fan);
            punchLvl = EnchantmentHelper.m_44843_(Enchantments.f_44989_, fan);
            flame = flame || EnchantmentHelper.m_44843_(Enchantments.f_44990_, fan) > 0;
        }
        if (powerLvl > 0) {
            damage += (powerLvl * 0.5 + 0.5) / 2.0;
        }
        replacement.m_36781_(damage);
        // The knockback is the higher of the original arrow's value and the fan's enchantment
        // level.
        int punch = Math.max(arrow.m_150123_(), punchLvl);
        if (punch > 0) {
            replacement.m_36735_(punch);
        }
        if (flame) {
            replacement.m_20254_(100);
        }
        return replacement;
    }

    @Override
    public boolean canApplyAtEnchantingTable(ItemStack stack, Enchantment enchantment) {
        // These two enchantments are refused at the table before the multishot case is checked.
        if (enchantment == Enchantments.f_44952_ || enchantment == Enchantments.f_44962_) {
            return false;
        }
        if (enchantment == Enchantments.f_44959_) {
            return true;
        }
        return super.canApplyAtEnchantingTable(stack, enchantment);
    }

    @Override
    public boolean isBookEnchantable(ItemStack stack, ItemStack book) {
        // A book is refused if it holds either blocked enchantment, even alongside other allowed
        // ones.
        for (Map.Entry<Enchantment, Integer> entry : EnchantmentHelper.m_44831_(book).entrySet()) {
            Enchantment enchantment = entry.getKey();
            if (enchantment == Enchantments.f_44952_ || enchantment == Enchantments.f_44962_) {
                return false;
            }
        }
        return super.isBookEnchantable(stack, book);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Both tooltip lines share one translation-key prefix, ending in "forest" and "master".
        String key = "item.touhou_little_maid_personality.spring_flower.tooltip.";
        tooltip.add(Component.m_237115_(key + "forest").m_130940_(ChatFormatting.DARK_GREEN));
        tooltip.add(Component.m_237115_(key + "master").m_130940_(ChatFormatting.GRAY));
    }
}
