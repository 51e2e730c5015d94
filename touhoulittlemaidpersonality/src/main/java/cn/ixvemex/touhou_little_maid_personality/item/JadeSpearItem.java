/*
 * Defines a sword-based jade spear whose melee hits, right-click use and release are passed to
 * SpearCombat on the server, while its tier and constructor set durability, damage, attack speed
 * and a main-hand reach bonus. A right click notifies SpearCombat and starts an open-ended use.
 * releaseUsing measures how long it was held and queues spells only once that reaches
 * SpearCombat.LONG_PRESS_TICKS. The tooltip shows any spell recorded on the stack, then either the
 * full move list (Alt held on the client) or a hint. Static helpers look up irons_spellbooks
 * attributes by path, cache them and wrap them in multiplier modifiers.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import cn.ixvemex.touhou_little_maid_personality.integration.IronSpellsBridge;
import cn.ixvemex.touhou_little_maid_personality.jadespear.SpearCombat;

import com.google.common.collect.ImmutableMultimap;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.loading.FMLEnvironment;

public class JadeSpearItem extends SwordItem {
	public static final ResourceLocation ENTITY_REACH_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath(
			"touhou_little_maid_personality", "jade_spear_reach");
	/**
	 * Adds a flat 2.0 to the holder's entity interaction range; it is attached to the main-hand
	 * slot group in the constructor.
	 */
	private static final AttributeModifier ENTITY_REACH_MODIFIER = new AttributeModifier(
			ENTITY_REACH_MODIFIER_ID, 2.0D, AttributeModifier.Operation.ADD_VALUE);
	public static final ResourceLocation SPELL_POWER_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath(
			"touhou_little_maid_personality", "jade_spear_spell_power");
	public static final ResourceLocation CAST_TIME_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath(
			"touhou_little_maid_personality", "jade_spear_cast_time");
	public static final ResourceLocation SPELL_RESIST_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath(
			"touhou_little_maid_personality", "jade_spear_spell_resist");

	// ISB 属性缓存（按 path 取，避免反复查注册表）
	private static final java.util.Map<String, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute>> ISB_ATTRIBUTES =
			new java.util.concurrent.ConcurrentHashMap<>();

	/** 取一个 irons_spellbooks 命名空间下的属性句柄；未注册则返回 null（调用方需判空）。 */
	private static net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> isbAttribute(String path) {
		// computeIfAbsent stores nothing when the lambda yields null, so a path whose attribute is
		// not registered is looked up in the registry again on every call.
		return ISB_ATTRIBUTES.computeIfAbsent(path, p ->
				net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE.getHolder(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", p)).orElse(null));
	}

	/** 往 builder 放一条 ADD_MULTIPLIED_BASE 倍率修饰符（属性不存在则静默跳过）。 */
	private static void putIsbModifier(ImmutableMultimap.Builder<net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute>, AttributeModifier> builder,
			String attributePath, ResourceLocation id, String name, double multiplyBase) {
		net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attr = isbAttribute(attributePath);
		if (attr != null) {
			// ADD_MULTIPLIED_BASE adds multiplyBase times the attribute's base value, e.g. 0.2 on
			// a base of 1.0 adds 0.2.
			builder.put(attr, new AttributeModifier(id, multiplyBase, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
		}
	}

	/**
	 * Durability 3000, mining speed 6 and a +3 damage bonus, with drops limited like a diamond
	 * tool. Ingredient.EMPTY means no item matches as a repair material.
	 */
	private static final Tier JADE_TIER = new Tier() {
		@Override
		public int getUses() { return 3000; }

		@Override
		public float getSpeed() { return 6.0F; }

		@Override
		public float getAttackDamageBonus() { return 3.0F; }

		@Override
		public TagKey<Block> getIncorrectBlocksForDrops() { return BlockTags.INCORRECT_FOR_DIAMOND_TOOL; }

		@Override
		public int getEnchantmentValue() { return 15; }

		@Override
		public Ingredient getRepairIngredient() { return Ingredient.EMPTY; }
	};

	public JadeSpearItem(Properties properties) {
		// SwordItem.createAttributes gives 3 + the tier's 3 = 6 attack damage on top of the base.
		// The -2.0 speed modifier on the player's base 4.0 leaves 2.0 attacks per second. The
		// reach modifier is then added to that same attribute set.
		super(JADE_TIER, properties.attributes(createAttributes(JADE_TIER, 3, -2.0f).withModifierAdded(
				Attributes.ENTITY_INTERACTION_RANGE, ENTITY_REACH_MODIFIER, EquipmentSlotGroup.MAINHAND)));
	}

	@Override
	public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
		// The SpearCombat effects run before super, so vanilla sword hit handling still follows
		// them.
		SpearCombat.applyWeakness(target);
		SpearCombat.onNormalHit(target);
		return super.hurtEnemy(stack, target, attacker);
	}

	/** 右键开始使用动作；服务端先通知 SpearCombat，蓄力结果在 releaseUsing 中判定。 */
	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		// Only the server side notifies SpearCombat, passing the stack in the hand used.
		if (!level.isClientSide && player instanceof ServerPlayer sp) {
			SpearCombat.onRightPress(sp, player.getItemInHand(hand));
		}
		// Using starts on both sides so the client plays the use animation too. The consume result
		// keeps the stack in the hand.
		player.startUsingItem(hand);
		return InteractionResultHolder.consume(player.getItemInHand(hand));
	}

	@Override
	public int getUseDuration(ItemStack stack, LivingEntity entity) {
		// 72000 ticks is long enough that the use lasts until the player lets go, and releaseUsing
		// subtracts timeLeft from it.
		return 72000;
	}

	@Override
	public UseAnim getUseAnimation(ItemStack stack) {
		return UseAnim.SPYGLASS;
	}

	@Override
	public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
		if (!level.isClientSide && entity instanceof ServerPlayer player) {
			// Example: released at timeLeft 71995 gives 72000 - 71995 = 5 held ticks.
			int heldTicks = stack.getUseDuration(entity) - timeLeft;
			// 蓄力至少 10 tick 才释放
			if (heldTicks >= SpearCombat.LONG_PRESS_TICKS) {
				SpearCombat.queueRandomBookSpells(player);
			}
		}
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext level, List<Component> lines, TooltipFlag flag) {
		// A null result means no spell is recorded on this stack, and the line is left out.
		String spell = SpearCombat.loadedSpell(stack);
		if (spell != null) {
			lines.add(Component.translatable("message.touhou_little_maid_personality.recorded_spell",
					IronSpellsBridge.nameComponent(spell)).withStyle(ChatFormatting.AQUA));
		}

		// While Alt is held the nine move lines are shown; otherwise a single hint line is shown
		// in their place.
		if (isShowingFullMoves()) {
			lines.add(Component.translatable("message.touhou_little_maid_personality.formula_1_weakness_attack").withStyle(ChatFormatting.GRAY));
			lines.add(Component.translatable("message.touhou_little_maid_personality.formula_2_wide_sweep").withStyle(ChatFormatting.GRAY));
			lines.add(Component.translatable("message.touhou_little_maid_personality.formula_3_sprint_left_click_dash").withStyle(ChatFormatting.GRAY));
			lines.add(Component.translatable("message.touhou_little_maid_personality.formula_4_dash_left_click_freezing_shockwave").withStyle(ChatFormatting.GRAY));
			lines.add(Component.translatable("message.touhou_little_maid_personality.formula_5_right_click_load_random_spell").withStyle(ChatFormatting.GRAY));
			lines.add(Component.translatable("message.touhou_little_maid_personality.formula_6_hold_right_click_cast_three_spells").withStyle(ChatFormatting.GRAY));
			lines.add(Component.translatable("message.touhou_little_maid_personality.formula_7_right_then_left_attack_cast").withStyle(ChatFormatting.GRAY));
			lines.add(Component.translatable("message.touhou_little_maid_personality.formula_8_sprint_right_then_left_charge_cast").withStyle(ChatFormatting.GRAY));
			lines.add(Component.translatable("message.touhou_little_maid_personality.formula_9_sprint_rapid_right_click_spell_riposte").withStyle(ChatFormatting.GRAY));
		} else {
			lines.add(Component.translatable("item.touhou_little_maid_personality.jade_spear.tooltip.hold_alt").withStyle(ChatFormatting.DARK_GRAY));
		}
		// These two lines are added in every case, after the optional spell line and the moves or
		// hint.
		lines.add(Component.translatable("message.touhou_little_maid_personality.held_mana_cost_reduction").withStyle(ChatFormatting.DARK_AQUA));
		lines.add(Component.translatable("item.touhou_little_maid_personality.jade_spear.tooltip.witch").withStyle(ChatFormatting.LIGHT_PURPLE));
	}

	// 先按 dist 判定：Screen 类只存在于客户端
	private static boolean isShowingFullMoves() {
		// On a non-client dist this returns false before Screen is touched, so only the short
		// tooltip form is produced there.
		if (!FMLEnvironment.dist.isClient()) {
			return false;
		}
		return Screen.hasAltDown();
	}
}
