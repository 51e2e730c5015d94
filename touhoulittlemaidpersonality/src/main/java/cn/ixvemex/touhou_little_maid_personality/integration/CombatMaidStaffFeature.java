/*
 * Works out combat staff bonus percentages from maid emotion stats, stamps them with the holder's
 * name into the staff stack's NBT, and shows them in its tooltip. Every 40 ticks a server player
 * holding the staff takes the highest loyalty, closeness and 100-minus-resentment among owned
 * maids near them, and every 10 ticks a maid holding it uses its own persisted stats. Both paths
 * go through refreshPanel, which stamps the held stack and clears whichever stack it stamped
 * before. The stamped map in CombatStaffEvents, keyed by holder UUID, links stamping to later
 * clearing, including at logout. Nothing here runs until register() is called.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidCompat;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStats;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore;
import cn.ixvemex.touhou_little_maid_personality.item.CombatMaidStaffItem;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;

public final class CombatMaidStaffFeature {

	public static final String ISB_MOD_ID = "irons_spellbooks";

	/**
	 * The player's bounding box is grown by this amount on every side, so the search area is a
	 * box, not a sphere.
	 */
	private static final double SCAN_RADIUS = 64.0D;
	/**
	 * The player update runs only on ticks whose count is a multiple of 40.
	 */
	private static final int SCAN_INTERVAL = 40;

	private static final int MAID_UPDATE_INTERVAL = 10;

	/**
	 * These ids live in the Iron's Spellbooks namespace and are only resolved while that mod is
	 * loaded.
	 */
	public static final ResourceLocation ATTR_SPELL_POWER = rl("spell_power");
	public static final ResourceLocation ATTR_CAST_TIME = rl("cast_time_reduction");
	public static final ResourceLocation ATTR_COOLDOWN = rl("cooldown_reduction");

	/**
	 * nameUUIDFromBytes yields the same name-based UUID for the same input on every run, so
	 * modifiers can be found by these ids after a restart.
	 */
	public static final UUID MODIFIER_SPELL_POWER = modifierUuid("spell_power");
	public static final UUID MODIFIER_CAST_TIME = modifierUuid("cast_time");
	public static final UUID MODIFIER_COOLDOWN = modifierUuid("cooldown");

	/**
	 * The compound under this key holds Power, Cast and Cooldown as whole percentages, plus
	 * HolderName.
	 */
	public static final String TAG_BONUS = "tlmp_combat_staff_bonus";
	private static final String TAG_POWER = "Power";
	private static final String TAG_CAST = "Cast";
	private static final String TAG_COOLDOWN = "Cooldown";
	private static final String TAG_HOLDER_NAME = "HolderName";

	/**
	 * ConcurrentHashMap.computeIfAbsent does not store null results, so an id the registry cannot
	 * resolve is looked up again on every call.
	 */
	private static final Map<ResourceLocation, Attribute> ATTR_CACHE = new ConcurrentHashMap<>();

	private CombatMaidStaffFeature() {
	}

	private static ResourceLocation rl(String path) {
		return ResourceLocation.fromNamespaceAndPath(ISB_MOD_ID, path);
	}

	private static UUID modifierUuid(String name) {
		return UUID.nameUUIDFromBytes(
				("touhou_little_maid_personality:combat_maid_staff." + name).getBytes(StandardCharsets.UTF_8));
	}

	public static boolean isIronSpellbooksLoaded() {
		return ModList.get().isLoaded(ISB_MOD_ID);
	}

	public static Attribute resolveAttribute(ResourceLocation location) {
		// Without Iron's Spellbooks, callers get null and treat the attribute as absent.
		if (!isIronSpellbooksLoaded()) {
			return null;
		}
		return ATTR_CACHE.computeIfAbsent(location, BuiltInRegistries.f_256951_::m_7745_);
	}

	public static void register() {
		// The handlers are instance methods sharing the stamped map, so one instance is
		// registered.
		MinecraftForge.EVENT_BUS.register(new CombatStaffEvents());
	}

	/**
	 * 向战斗女仆法杖的 tooltip 追加自定义内容：
	 *
	 * <ol>
	 *   <li>flavor：风味文案（深灰色斜体）</li>
	 *   <li>bonus：持有者 + Power/Cast/Cooldown 百分比（优先读取法杖 NBT 盖章）</li>
	 * </ol>
	 *
	 * @param stack  触发 tooltip 的法杖 stack（供 NBT 盖章读取）
	 * @param tooltip tooltip 行列表，本方法 {@link List#add(Object)} 直接追加
	 * @param player 玩家（可空）——仅当法杖尚未盖章时用于读取 AttributeInstance
	 */
	public static void appendCustomLines(ItemStack stack, List<Component> tooltip, Player player) {
		// The flavor line comes first in every case, even when Iron's Spellbooks is missing.
		tooltip.add(Component.m_237115_("item.touhou_little_maid_personality.combat_maid_staff.tooltip.flavor")
				.m_130944_(new ChatFormatting[]{ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC}));

		// Without Iron's Spellbooks, only the disabled notice follows and no bonus lines are
		// added.
		if (!isIronSpellbooksLoaded()) {
			tooltip.add(Component.m_237115_("item.touhou_little_maid_personality.combat_maid_staff.tooltip.disabled")
					.m_130940_(ChatFormatting.GRAY));
			return;
		}

		// A stamp wins over live attributes, and its ints are shown exactly as stored.
		CompoundTag bonus = stack == null ? null : bonusTag(stack);
		if (bonus != null) {
			tooltip.add(Component.m_237110_(
							"item.touhou_little_maid_personality.combat_maid_staff.tooltip.holder",
							bonus.m_128461_(TAG_HOLDER_NAME))
					.m_130940_(ChatFormatting.DARK_AQUA));
			tooltip.add(Component.m_237110_(
							"item.touhou_little_maid_personality.combat_maid_staff.tooltip.power",
							bonus.m_128451_(TAG_POWER))
					.m_130940_(ChatFormatting.BLUE));
			tooltip.add(Component.m_237110_(
							"item.touhou_little_maid_personality.combat_maid_staff.tooltip.cast",
							bonus.m_128451_(TAG_CAST))
					.m_130940_(ChatFormatting.BLUE));
			tooltip.add(Component.m_237110_(
							"item.touhou_little_maid_personality.combat_maid_staff.tooltip.cooldown",
							bonus.m_128451_(TAG_COOLDOWN))
					.m_130940_(ChatFormatting.BLUE));
			return;
		}

		/* Fallback：本 stack 尚无 NBT 盖章，用 ISB 的 AttributeInstance 即时读取。*/
		if (player == null) {
			return;
		}
		// The fallback adds no holder line, only the three bonus lines, in the same order as the
		// stamped path.
		addBonusLine(tooltip, player, ATTR_SPELL_POWER, MODIFIER_SPELL_POWER,
				"item.touhou_little_maid_personality.combat_maid_staff.tooltip.power");
		addBonusLine(tooltip, player, ATTR_CAST_TIME, MODIFIER_CAST_TIME,
				"item.touhou_little_maid_personality.combat_maid_staff.tooltip.cast");
		addBonusLine(tooltip, player, ATTR_COOLDOWN, MODIFIER_COOLDOWN,
				"item.touhou_little_maid_personality.combat_maid_staff.tooltip.cooldown");
	}

	/**
	 * 无指定 stack 时用默认空 stack——内部转调 {@link #appendCustomLines(ItemStack, List, Player)}。
	 */
	public static void appendCustomLines(List<Component> tooltip, Player player) {
		// The empty stack carries no tag, so bonusTag returns null and this overload always takes
		// the live-attribute fallback.
		appendCustomLines(ItemStack.f_41583_, tooltip, player);
	}

	private static CompoundTag bonusTag(ItemStack stack) {
		// An empty stack, a missing tag, a missing key and an empty compound all count as "no
		// stamp".
		if (stack == null || stack.m_41619_() || !stack.m_41782_()) {
			return null;
		}
		CompoundTag root = stack.m_41783_();
		if (root == null || !root.m_128441_(TAG_BONUS)) {
			return null;
		}
		CompoundTag bonus = root.m_128469_(TAG_BONUS);
		if (bonus.m_128456_()) {
			return null;
		}
		return bonus;
	}

	public static double[] readStampedBonusPercents(ItemStack stack) {
		CompoundTag bonus = bonusTag(stack);
		if (bonus == null) {
			return null;
		}
		// Stored percentages become fractions again, for example a Power of 25 yields 0.25.
		return new double[]{
				bonus.m_128451_(TAG_POWER) / 100.0D,
				bonus.m_128451_(TAG_CAST) / 100.0D,
				bonus.m_128451_(TAG_COOLDOWN) / 100.0D
		};
	}

	/**
	 * 把三项百分比以及持有者显示名写入法杖的 {@code tlmp_combat_staff_bonus}；内容未变时不重复写入。
	 */
	private static void stampBonus(ItemStack stack, String holderName, int power, int cast, int cooldown) {
		CompoundTag bonus = new CompoundTag();
		bonus.m_128405_(TAG_POWER, power);
		bonus.m_128405_(TAG_CAST, cast);
		bonus.m_128405_(TAG_COOLDOWN, cooldown);
		bonus.m_128359_(TAG_HOLDER_NAME, holderName);
		// The fresh compound is compared by content with the current stamp; when they match, the
		// write is skipped so the stack's NBT is not rewritten on every update.
		if (bonus.equals(bonusTag(stack))) {
			return;
		}
		stack.m_41784_().m_128365_(TAG_BONUS, bonus);
	}

	/**
	 * 移除法杖上的盖章（如有）。
	 */
	private static void clearBonus(ItemStack stack) {
		// Null, empty or untagged stacks are left alone, so clearing an unstamped stack is
		// harmless.
		if (stack == null || stack.m_41619_() || !stack.m_41782_()) {
			return;
		}
		CompoundTag root = stack.m_41783_();
		if (root != null && root.m_128441_(TAG_BONUS)) {
			root.m_128473_(TAG_BONUS);
		}
	}

	private static void addBonusLine(List<Component> tooltip, Player player, ResourceLocation id, UUID modifierId, String key) {
		Attribute attribute = resolveAttribute(id);
		// Each missing link (attribute, instance, modifier) falls through to a shown value of 0.
		AttributeInstance instance = attribute == null ? null : player.m_21051_(attribute);
		AttributeModifier modifier = instance == null ? null : instance.m_22111_(modifierId);
		// The modifier amount is scaled to a percentage and rounded half up, for example 0.125
		// becomes 12.5 and then 13.
		int value = modifier == null ? 0 : (int) Math.round(modifier.m_22218_() * 100.0D);
		tooltip.add(Component.m_237110_(key, value).m_130940_(ChatFormatting.BLUE));
	}

	public static final class CombatStaffEvents {

		/**
		 * This maps a holder UUID to the exact stack object last stamped, which refreshPanel
		 * compares by identity.
		 */
		private final Map<UUID, ItemStack> stamped = new HashMap<>();

		@SubscribeEvent
		public void onStaffTooltip(ItemTooltipEvent event) {
			Item staff = TouhouLittleMaidPersonality.COMBAT_MAID_STAFF.get();
			/* 注册的法杖本身是 CombatMaidStaffItem 时，此处不追加。*/
			if (staff instanceof CombatMaidStaffItem) {
				return;
			}
			// Only stacks of the registered staff item get the extra lines.
			if (!event.getItemStack().m_150930_(staff)) {
				return;
			}
			appendCustomLines(event.getItemStack(), event.getToolTip(), event.getEntity());
		}

		@SubscribeEvent
		public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
			// Logging out strips the stamp from the tracked staff so it does not keep stale values
			// while its holder is offline.
			ItemStack staff = stamped.remove(event.getEntity().m_20148_());
			if (staff != null) {
				clearBonus(staff);
			}
		}

		@SubscribeEvent
		public void onPlayerTick(TickEvent.PlayerTickEvent event) {
			// The update runs once per tick, at END, and only for server-side players.
			if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
				return;
			}
			if (!isIronSpellbooksLoaded() || player.f_19797_ % SCAN_INTERVAL != 0) {
				return;
			}

			// Bonuses stay at zero when the staff is not held; refreshPanel then clears rather
			// than stamps.
			double spellPower = 0.0D;
			double castReduction = 0.0D;
			double cooldownReduction = 0.0D;
			if (holdsStaff(player)) {
				AABB area = player.m_20191_().m_82400_(SCAN_RADIUS);
				// The player is excluded, and only maids this player owns are kept.
				List<LivingEntity> maids = player.m_9236_().m_6443_(
						LivingEntity.class,
						area,
						entity -> entity != player && MaidCompat.isMaid(entity) && MaidCompat.isOwner(entity, player)
				);
				int loyalty = 0;
				int closeness = 0;
				int pleasure = 0;
				// Each stat is the maximum across nearby maids, not a sum; for example,
				// resentments of 30 and 60 give a pleasure of 70.
				for (LivingEntity maid : maids) {
					MaidStats stats = MaidStatsStore.get(maid);
					loyalty = Math.max(loyalty, stats.loyalty);
					closeness = Math.max(closeness, stats.closeness);
					pleasure = Math.max(pleasure, 100 - stats.resentment);
				}
				// At 100, loyalty gives 0.5, closeness 0.25 and pleasure 0.2. Loyalty 80 therefore
				// gives 0.4, stamped as 40. With no maids nearby, a held staff is stamped with
				// zeros.
				spellPower = loyalty / 200.0D;
				castReduction = closeness / 400.0D;
				cooldownReduction = pleasure / 500.0D;
			}
			refreshPanel(player, spellPower, castReduction, cooldownReduction);
		}

		private static boolean holdsStaff(ServerPlayer player) {
			return player.m_21205_().m_150930_(TouhouLittleMaidPersonality.COMBAT_MAID_STAFF.get());
		}

		/**
		 * 玩家/女仆 tick 共用：持有者主手拿着法杖就按最新三项数值盖章，否则清除盖章；
		 * 先前盖过章但已换手的 stack 也会被清除。
		 */
		private void refreshPanel(LivingEntity holder, double spellPower, double castReduction, double cooldownReduction) {
			ItemStack stack = holder.m_21205_();
			boolean hasStaff = stack.m_150930_(TouhouLittleMaidPersonality.COMBAT_MAID_STAFF.get());

			// If the holder now has a different stack object in the main hand, the previously
			// stamped one loses its stamp.
			ItemStack prior = stamped.get(holder.m_20148_());
			if (prior != null && prior != stack) {
				clearBonus(prior);
			}

			// When the staff is not held, the held stack's stamp (if any) is removed and the
			// holder is forgotten.
			if (!hasStaff) {
				clearBonus(stack);
				stamped.remove(holder.m_20148_());
				return;
			}

			stampBonus(stack, holder.m_7755_().getString(),
					percent(spellPower), percent(castReduction), percent(cooldownReduction));
			// The stack is remembered so it can be cleared after a hand swap or at logout.
			stamped.put(holder.m_20148_(), stack);
		}

		private static int percent(double value) {
			// For example, 0.175 becomes 17.5 and then rounds to 18.
			return (int) Math.round(value * 100.0D);
		}

		/**
		 * 女仆 tick：女仆手持法杖时，按其持久化的情绪数据刷新法杖盖章。
		 */
		@SubscribeEvent
		public void onMaidTick(MaidTickEvent event) {
			if (!isIronSpellbooksLoaded()) {
				return;
			}
			EntityMaid maid = event.getMaid();
			// On the client level the handler returns, so maid stamping happens only on the server
			// side.
			if (maid == null || maid.m_9236_().m_5776_()) {
				return;
			}
			// Maids update only on ticks whose count is a multiple of 10.
			if ((maid.f_19797_ % MAID_UPDATE_INTERVAL) != 0) {
				return;
			}

			// These defaults apply when the staff is not held or no stats tag exists. A held staff
			// with no stats still gets a cooldown of 100/500, stamped as 20.
			int loyalty = 0;
			int closeness = 0;
			int resentment = 0;
			if (maid.m_21205_().m_150930_(TouhouLittleMaidPersonality.COMBAT_MAID_STAFF.get())) {
				CompoundTag nbt = maid.getPersistentData();
				if (nbt.m_128441_("touhou_maid_emotion_stats")) {
					CompoundTag tag = nbt.m_128469_("touhou_maid_emotion_stats");
					loyalty = tag.m_128451_("Loyalty");
					closeness = tag.m_128451_("Closeness");
					resentment = tag.m_128451_("Resentment");
				}
			}
			// The formulas match the player path, but the stats come straight from persistent NBT
			// and pleasure is clamped at 0, so a resentment of 120 gives a cooldown of 0.
			refreshPanel(maid, loyalty / 200.0D, closeness / 400.0D, Math.max(0, 100 - resentment) / 500.0D);
		}
	}

}
