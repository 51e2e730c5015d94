/*
 * Reusable food item holding up to three charges in the stack's custom tag. Use is refused at zero
 * charges. Finishing a use on the server applies the food, then fire resistance, resistance,
 * strength and instant health, and stores one fewer charge along with the game time when the next
 * charge returns. While the item sits in an inventory, the server-side tick refills charges at
 * fixed intervals, catches up several at once if ticks were missed, and removes the timestamp once
 * full. A stack with no charge key counts as full.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class EternalEnchantedGoldenPotatoItem extends Item {
    public static final String KEY_USES = "TLMP_EternalPotatoUses";
    public static final String KEY_NEXT_REGEN = "TLMP_EternalPotatoRegenAt";
    public static final String MODEL_PROPERTY = "eternal_potato_uses";
    public static final int MAX_USES = 3;
    /**
     * 3 minutes at 20 ticks per second gives 3600 ticks per charge.
     */
    public static final int REGEN_INTERVAL_TICKS = 3 * 60 * 20;
    /**
     * 16 ticks of eating, shorter than the usual food use time.
     */
    public static final int USE_DURATION_TICKS = 16;

    /**
     * Buffs last 1200 ticks, one minute.
     */
    private static final int BUFF_DURATION_TICKS = 60 * 20;
    /**
     * Amplifier 2 gives Resistance III.
     */
    private static final int RESISTANCE_AMPLIFIER = 2;
    /**
     * Amplifier 1 gives Strength II.
     */
    private static final int STRENGTH_AMPLIFIER = 1;
    /**
     * Amplifier 3 gives Instant Health IV.
     */
    private static final int HEAL_AMPLIFIER = 3;

    public EternalEnchantedGoldenPotatoItem(Properties properties) {
        // One item per stack, so each charge tag belongs to a single potato; alwaysEdible lets it
        // be eaten at full hunger.
        super(properties.stacksTo(1)
                .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)
                .food(new FoodProperties.Builder()
                        .nutrition(20)
                        .saturationModifier(0.5F)
                        .alwaysEdible()
                        .fast()
                        .build()));
    }

    @Override
    public Component getName(ItemStack stack) {
        // A player-given name is shown as it is, without the light-purple style.
        if (stack.has(DataComponents.CUSTOM_NAME)) {
            return super.getName(stack);
        }
        return Component.translatable(getDescriptionId()).withStyle(ChatFormatting.LIGHT_PURPLE);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable(
                "item.touhou_little_maid_personality.eternal_enchanted_golden_potato.tooltip")
                .withStyle(ChatFormatting.GOLD));
    }

    /** 读取剩余使用次数；无剩余返回 0。无标签时视为满 3 次。 */
    public static int remainingUses(ItemStack stack) {
        CompoundTag tag = TouhouLittleMaidPersonality.tagOf(stack);
        if (tag == null || !tag.contains(KEY_USES, Tag.TAG_INT)) {
            return MAX_USES;
        }
        int uses = tag.getInt(KEY_USES);
        // Clamps stored values: a negative value gives 0, and 7 gives 3.
        return uses <= 0 ? 0 : Math.min(uses, MAX_USES);
    }

    private static void writeUses(ItemStack stack, int uses, long nextRegenAt) {
        TouhouLittleMaidPersonality.editTag(stack, tag -> {
            tag.putInt(KEY_USES, uses);
            tag.putLong(KEY_NEXT_REGEN, nextRegenAt);
        });
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Failing here stops the eating animation from starting at zero charges.
        if (remainingUses(stack) <= 0) {
            return InteractionResultHolder.fail(stack);
        }
        return super.use(level, player, hand);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return USE_DURATION_TICKS;
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // The client returns the stack untouched; charges and effects change only on the server.
        if (level.isClientSide) {
            return stack;
        }

        int uses = remainingUses(stack);
        if (uses <= 0) {
            return stack;
        }

        FoodProperties foodProperties = stack.getFoodProperties(entity);
        if (foodProperties != null) {
            // Passing a copy means whatever eat does to its stack argument affects only the copy,
            // so the potato is never consumed by eating.
            entity.eat(level, stack.copy(), foodProperties);
        }

        entity.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, BUFF_DURATION_TICKS, 0));
        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, BUFF_DURATION_TICKS, RESISTANCE_AMPLIFIER));
        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, BUFF_DURATION_TICKS, STRENGTH_AMPLIFIER));
        // Instant health needs only a 1-tick duration.
        entity.addEffect(new MobEffectInstance(MobEffects.HEAL, 1, HEAL_AMPLIFIER));

        // 写入剩余次数与下一次回复的时刻。
        writeUses(stack, uses - 1, level.getGameTime() + REGEN_INTERVAL_TICKS);
        // Returning the same stack keeps the potato in the hand with its updated charge count.
        return stack;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        if (level.isClientSide) {
            return;
        }
        CompoundTag tag = TouhouLittleMaidPersonality.tagOf(stack);
        // 只给用过的补充：无标签（未使用过）或已满时不动。
        if (tag == null || !tag.contains(KEY_USES, Tag.TAG_INT)) {
            return;
        }
        int uses = tag.getInt(KEY_USES);
        if (uses >= MAX_USES) {
            return;
        }

        long gameTime = level.getGameTime();
        // A missing timestamp is treated as a full interval from now.
        long nextRegenAt = tag.contains(KEY_NEXT_REGEN, Tag.TAG_LONG)
                ? tag.getLong(KEY_NEXT_REGEN)
                : gameTime + REGEN_INTERVAL_TICKS;

        if (gameTime < nextRegenAt) {
            return;
        }

        // 长时间未 tick 时可一次补多次，最多补到 MAX_USES，计时连续往前。
        int deficit = MAX_USES - uses;
        // Counts whole intervals elapsed plus the one just reached, capped by the deficit.
        // Example: uses 0, next at 10000, now 14000 gives 4000/3600 + 1 = 2, so uses become 2 and
        // the next charge comes at 17200.
        int gained = (int) Math.min(deficit, (gameTime - nextRegenAt) / REGEN_INTERVAL_TICKS + 1L);
        int newUses = uses + gained;
        // The long cast keeps the multiplication from overflowing int.
        long newNextRegenAt = nextRegenAt + gained * (long) REGEN_INTERVAL_TICKS;
        TouhouLittleMaidPersonality.editTag(stack, t -> {
            t.putInt(KEY_USES, newUses);
            // Once full, the timestamp is removed; the next use writes a fresh one.
            if (newUses >= MAX_USES) {
                t.remove(KEY_NEXT_REGEN);
            } else {
                t.putLong(KEY_NEXT_REGEN, newNextRegenAt);
            }
        });
    }
}
