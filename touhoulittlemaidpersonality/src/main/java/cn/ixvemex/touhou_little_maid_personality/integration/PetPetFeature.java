/*
 * Turns a sneaking player's right-click on a maid into a head pat, server side only, when one of
 * the listed pat mods is loaded. Both entity-interaction events feed one shared handler, whose
 * guards each return early. The cooldown is stored per maid as an absolute game-time deadline in
 * the maid's persistent data, so any player's pat blocks everyone's. A successful pat sets the
 * deadline, then raises favorability and records closeness.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidCompat;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore;
import cn.ixvemex.touhou_little_maid_personality.util.TlmpTags;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * 摸头类模组联动：装有摸头类模组时，玩家潜行右键女仆即摸头，增加好感并记入统计，带冷却。
 */
@EventBusSubscriber(modid = "touhou_little_maid_personality")
public final class PetPetFeature {
	private PetPetFeature() {
	}

	/** 已知的摸头类模组 ID（用于 {@link #isPatModLoaded()}）。 */
	private static final String[] PAT_MOD_IDS = { "patpat", "petpet", "pet_pet" };

	/**
	 * Returns true at the first loaded ID and false if none match.
	 */
	public static boolean isPatModLoaded() {
		for (String id : PAT_MOD_IDS) {
			if (ModList.get().isLoaded(id)) {
				return true;
			}
		}
		return false;
	}

	/* ---------------- 摸头功能 ----------------
	 * 潜行对女仆右键即摸头，不要求手持任何物品；冷却 5 分钟。
	 */
	private static final String KEY_PAT_COOLDOWN_UNTIL = "tlmp_pat_cooldown_until";
	/** 摸头冷却：5 分钟 = 6000 tick。 */
	public static final long PAT_COOLDOWN_TICKS = 20L * 60 * 5;
	/** 每次摸头记入统计的亲密点数。 */
	private static final int PAT_CLOSENESS = 1;
	/** 每次摸头增加的好感。 */
	private static final double PAT_FAVORABILITY = 1.0;

	@SubscribeEvent
	public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
		onInteractEntity(event.getEntity(), event.getTarget());
	}

	/**
	 * If both events fire for one click, the deadline set by the first call makes the second
	 * return early.
	 */
	@SubscribeEvent
	public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
		onInteractEntity(event.getEntity(), event.getTarget());
	}

	private static void onInteractEntity(Player player, Entity target) {
		if (player.level().isClientSide()) {
			return;
		}
		if (!player.isShiftKeyDown()) {
			return;
		}
		if (!(target instanceof LivingEntity maid) || !TouhouLittleMaidPersonality.isMaid(maid)) {
			return;
		}
		// 未装摸头类模组时不处理；不按手持物品过滤
		if (!isPatModLoaded()) {
			return;
		}
		// 主人离线时不摸头
		if (MaidCompat.ownerOffline(maid)) {
			return;
		}
		CompoundTag tag = maid.getPersistentData();
		long now = maid.level().getGameTime();
		// A pat at tick 1000 sets the deadline to 7000, so a click at 6999 is ignored and one at
		// 7000 goes through.
		if (now < TlmpTags.getLong(tag, KEY_PAT_COOLDOWN_UNTIL)) {
			return; // 冷却中
		}
		TlmpTags.putLong(tag, KEY_PAT_COOLDOWN_UNTIL, now + PAT_COOLDOWN_TICKS);
		PersonalityLogic.adjustFavorability(maid, PAT_FAVORABILITY);
		// Only the closeness argument is non-zero.
		MaidStatsStore.change(maid, PAT_CLOSENESS, 0, 0, 0, 0);
	}
}
