/*
 * Guards the bond between one maid and one owner on the server. When the owner wakes, a tamed maid
 * that meets every vow requirement earns a vow item, and bind then writes her persistent data, the
 * player's data and the world ledger. From then on each tick redirects hits away from her, cancels
 * her death, restores her owner, rolls, stats and vow keys from recorded values, keeps her chunks
 * loaded and keeps her near her owner. All vow values go through mirrored key helpers that refuse
 * data marked for another module, and several scans keep a single vow maid per owner.
 */
package cn.ixvemex.touhou_little_maid_personality;

import cn.ixvemex.touhou_little_maid_personality.capability.IPersonalityData;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import cn.ixvemex.touhou_little_maid_personality.carry.CarryVowServer;
import cn.ixvemex.touhou_little_maid_personality.dialogue.MaidDialogueLibrary;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidCompat;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStats;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore;
import cn.ixvemex.touhou_little_maid_personality.identity.MaidIdentity;
import cn.ixvemex.touhou_little_maid_personality.integration.CuriosCompat;
import cn.ixvemex.touhou_little_maid_personality.integration.LootTrinketMaidBauble;
import cn.ixvemex.touhou_little_maid_personality.util.TlmpTags;

import com.github.tartaricacid.touhoulittlemaid.api.event.InteractMaidEvent;
import com.github.tartaricacid.touhoulittlemaid.api.event.MaidAndItemTransformEvent;
import com.github.tartaricacid.touhoulittlemaid.api.event.MaidAttackEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.init.InitDataComponent;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EventBusSubscriber(modid = "touhou_little_maid_personality")
public final class EternalVow {

	/**
	 * Any key starting with this prefix counts as vow data in isVowKey, so it is exported,
	 * imported and vault-protected with the rest.
	 */
	public static final String LEGACY_VOW_KEY_PREFIX = "EternalVow";

	/**
	 * Evaluates to "TLMP_EternalVow"; legacyKeyOf strips the leading "TLMP_" back off keys that
	 * start with it.
	 */
	public static final String MODULE_VOW_KEY_PREFIX = "TLMP_" + LEGACY_VOW_KEY_PREFIX;

	/**
	 * String marker naming the module that owns the vow data in a tag. If it names any other
	 * module, every read helper returns its default and every write helper does nothing.
	 */
	private static final String KEY_MODULE = "TLMP_VowModule";

	/**
	 * The bound flag; isBound reads it, and nearly every protection in this class checks it first.
	 */
	private static final String KEY_BOUND = "EternalVowBound";

	/**
	 * Set on the maid when the vow item is handed out, so grantOnWake gives her at most one item
	 * and unmetVowRequirement stays silent for her afterwards.
	 */
	private static final String KEY_GAVE = "EternalVowGave";

	/**
	 * The two personality rolls locked at bind; enforceHeavy and restoreLockedPersonality reset
	 * the capability to these values whenever it drifts.
	 */
	private static final String KEY_P1 = "EternalVowPersonality1";

	private static final String KEY_P2 = "EternalVowPersonality2";

	/**
	 * Version number written next to the locked rolls at bind.
	 */
	private static final String KEY_ROLL_VERSION = "EternalVowPersonalityVersion";

	/**
	 * Owner UUID stored as a string. enforceHeavy and the join and interact handlers restore it as
	 * the tame owner whenever the two differ.
	 */
	private static final String KEY_OWNER = "EternalVowOwner";

	/**
	 * Player-side flag saying this player holds a vow.
	 */
	private static final String KEY_HAS_VOW = "EternalVowHasVow";

	/**
	 * Player-side UUID string of the vowed maid; the ledger login check uses it to find a maid who
	 * lost her bond.
	 */
	private static final String KEY_MAID = "EternalVowMaid";

	/**
	 * Player-side list of UUID strings for maids this player killed; a maid found in it fails the
	 * never-killed requirement.
	 */
	private static final String KEY_KILLED = "EternalVowKilledMaids";

	/**
	 * Player-side game time of the last retaliation call, which limits onPlayerHurt to once per
	 * 100 ticks.
	 */
	private static final String KEY_RETALIATE_COOLDOWN = "EternalVowRetaliateCooldown";

	/**
	 * Fixed modifier ids; ensureModifier looks them up, so each modifier is added at most once per
	 * attribute instance.
	 */
	private static final ResourceLocation MAX_HEALTH_MOD = ResourceLocation
			.fromNamespaceAndPath("touhou_little_maid_personality", "eternal_vow_health");

	private static final ResourceLocation DAMAGE_MOD = ResourceLocation
			.fromNamespaceAndPath("touhou_little_maid_personality", "eternal_vow_damage");

	private static final ResourceLocation ATTACK_SPEED_MOD = ResourceLocation
			.fromNamespaceAndPath("touhou_little_maid_personality", "eternal_vow_attack_speed");

	/**
	 * Per maid UUID, the level and the packed chunk keys this class force-loaded for her. The map
	 * lives only in memory, so after a restart the tracks are rebuilt on her first enforce tick.
	 */
	private static final Map<UUID, ChunkTrack> CHUNK_TRACKS = new HashMap<>();

	private static final Map<UUID, Long> LAST_DIMENSION_TELEPORT = new HashMap<>();

	private static final Logger LOGGER = LoggerFactory.getLogger(EternalVow.class);

	/**
	 * Healed on every enforce tick while below max health, which at 20 ticks per second is 40
	 * health each second.
	 */
	private static final float REGEN_PER_TICK = 2F;

	/**
	 * enforceHeavy runs only on ticks where the game time is a multiple of this.
	 */
	private static final int ENFORCE_HEAVY_INTERVAL = 20;

	/**
	 * In-memory copy of each bound maid's protected vow keys, keyed by entity UUID.
	 * restoreTamperedVowKeys compares her live tag against it, and the server tick drops entries
	 * whose entity no level holds.
	 */
	private static final Map<UUID, CompoundTag> VOW_VAULT = new HashMap<>();

	/**
	 * Timestamp key added to every vault copy; the tamper loop skips it.
	 */
	private static final String KEY_VAULT_STAMP = "TLMP_VowVaultStamp";

	/**
	 * Keys outside the vow prefixes that the vault still copies and restores: the module marker
	 * and the dossier-id keys.
	 */
	private static final String[] EXTRA_VAULT_KEYS = { "TLMP_VowModule", "TLMP_TlpmDossierId", "TLPM:DossierId",
			"TlpmDossierId" };

	/**
	 * Upper bound on destroy speed for a block a trapped maid may break; negative hardness, which
	 * marks unbreakable blocks, is refused as well.
	 */
	private static final float MAX_BREAK_HARDNESS = 50F;

	/**
	 * Minimum game ticks between two break-free actions by one maid.
	 */
	private static final int BREAK_FREE_COOLDOWN_TICKS = 20;

	/**
	 * Game time of the maid's last break-free action.
	 */
	private static final String KEY_BREAK_FREE = "EternalVowBreakFree";

	/**
	 * Legacy taming timestamp, used only once to seed the online-time accumulator.
	 */
	private static final String KEY_TAMED_TIME = "EternalVowTamedTime";

	/**
	 * Milliseconds of real time counted while tamed and while the owner was online, capped at
	 * MIN_TAMED_REAL_MS.
	 */
	private static final String KEY_TAMED_MS = "EternalVowTamedOnlineMillis";

	/**
	 * Wall-clock time of the last accumulator sample, so the next sample can measure the gap.
	 */
	private static final String KEY_TAMED_LAST = "EternalVowTamedOnlineLast";

	/**
	 * A gap above 5 seconds between two samples adds nothing, so server downtime or time spent
	 * unloaded is never counted.
	 */
	private static final long MAX_SINGLE_ACCUMULATE_MS = 5_000L;

	/**
	 * Random UUID string naming one particular bond; the ledger stores it per owner so two maids
	 * claiming the same owner can be told apart.
	 */
	private static final String KEY_BINDING_TOKEN = "EternalVowBindingToken";

	/**
	 * Wall time of the owner's last hit on the maid; transient, so it is neither exported,
	 * imported nor kept in the vault.
	 */
	private static final String KEY_LAST_PLAYER_DAMAGE = "EternalVowLastPlayerDamage";

	/**
	 * Owner and maid are apart when in different levels or more than 128 blocks away; 60 * 60 * 20
	 * = 72,000 ticks is one hour at 20 ticks per second.
	 */
	private static final double LONGING_DISTANCE = 128.0D;

	private static final long LONGING_TICKS = 60L * 60L * 20L;

	private static final String KEY_LONGING_TICKS = "LongingAwayTicks";

	private static final String KEY_LONGING_NOTIFIED = "LongingNotified";

	/**
	 * 10 * 60 * 60 * 1000 = 36,000,000 ms, ten hours of counted online time.
	 */
	private static final long MIN_TAMED_REAL_MS = 10L * 60L * 60L * 1000L;

	/**
	 * 2 * 60 * 60 * 1000 = 7,200,000 ms, two hours in which an owner hit still blocks the vow.
	 */
	private static final long PLAYER_DAMAGE_WINDOW_MS = 2L * 60L * 60L * 1000L;

	/**
	 * Vow thresholds: at least 50 gifts, fewer than 20 net owner hits, 90 percent of visible
	 * vanilla advancements and player experience level 100.
	 */
	private static final int MIN_VOW_GIFT_COUNT = 50;

	private static final int MAX_VOW_HURT_COUNT = 20;

	private static final int VOW_VANILLA_ADVANCEMENT_PERCENT = 90;

	private static final int MIN_VOW_PLAYER_LEVEL = 100;

	/**
	 * Maid level is experience divided by 120, so level 70 needs at least 70 * 120 = 8,400
	 * experience.
	 */
	private static final int MIN_VOW_MAID_EXP_LEVEL = 70;

	private static final int VOW_MAID_EXP_PER_LEVEL = 120;

	/**
	 * Ticks spent within 32 blocks of the owner must reach 60 percent of the owner's play-time
	 * statistic.
	 */
	private static final int VOW_NEAR_OWNER_PERCENT = 60;

	private static final double VOW_NEAR_OWNER_DISTANCE = 32.0D;

	/**
	 * These three counters go through TlmpTags, not the mirrored helpers, so they are written
	 * under one name only.
	 */
	private static final String KEY_VOW_GIFT_COUNT = "VowGiftCount";

	private static final String KEY_VOW_HURT_COUNT = "VowOwnerHurtCount";

	private static final String KEY_VOW_NEAR_TICKS = "VowNearOwnerTicks";

	private static final String VOW_VANILLA_NAMESPACE = "minecraft";

	private static final String VOW_MAID_NAMESPACE = "touhou_little_maid";

	/**
	 * Translation keys for each unmet requirement, built from this prefix; grantOnWake shows the
	 * first failing one with the maid's name.
	 */
	private static final String REQ_PREFIX = "message.touhou_little_maid_personality.eternal_vow.require.";

	private static final String REQUIREMENT_SILENT = "";

	private static final String REQ_STATS = REQ_PREFIX + "stats";

	private static final String REQ_RESENTMENT = REQ_PREFIX + "resentment";

	private static final String REQ_FAVORABILITY = REQ_PREFIX + "favorability";

	private static final String REQ_NEVER_KILLED = REQ_PREFIX + "never_killed";

	private static final String REQ_FOLLOWING = REQ_PREFIX + "following";

	private static final String REQ_HEALTH = REQ_PREFIX + "health";

	private static final String REQ_IDLE = REQ_PREFIX + "idle";

	private static final String REQ_TAMED_TIME = REQ_PREFIX + "tamed_time";

	private static final String REQ_NO_RECENT_DAMAGE = REQ_PREFIX + "no_recent_damage";

	private static final String REQ_TRINKET = REQ_PREFIX + "trinket";

	private static final String REQ_NAMED = REQ_PREFIX + "named";

	private static final String REQ_GIFTS = REQ_PREFIX + "gifts";

	private static final String REQ_HURT_COUNT = REQ_PREFIX + "hurt_count";

	private static final String REQ_VANILLA_ADVANCEMENTS = REQ_PREFIX + "vanilla_advancements";

	private static final String REQ_MAID_ADVANCEMENTS = REQ_PREFIX + "maid_advancements";

	private static final String REQ_PLAYER_LEVEL = REQ_PREFIX + "player_level";

	private static final String REQ_MAID_EXP_LEVEL = REQ_PREFIX + "maid_exp_level";

	private static final String REQ_NEAR_OWNER = REQ_PREFIX + "near_owner";

	/**
	 * Redirected hits pick at random among the 8 nearest eligible mobs within 16 blocks of the
	 * maid.
	 */
	private static final double REDIRECT_RADIUS = 16.0D;

	private static final int REDIRECT_NEAREST = 8;

	/**
	 * Dormant flag on the maid; the four keys after it are stored on the player. All five begin
	 * with this string, so isTransientVowKey treats every one of them as transient.
	 */
	private static final String KEY_DORMANT = "EternalVowDormant";

	private static final String KEY_DORMANT_UUID = "EternalVowDormantMaid";

	private static final String KEY_DORMANT_X = "EternalVowDormantMaidX";

	private static final String KEY_DORMANT_Z = "EternalVowDormantMaidZ";

	private static final String KEY_DORMANT_DIM = "EternalVowDormantMaidDim";

	/**
	 * Players whose chunk lies within 2 chunks on both axes, a 5 by 5 chunk square, are told of
	 * the logout.
	 */
	private static final int LOGOUT_BROADCAST_CHUNK_RADIUS = 2;

	public static final String NOTICE_JOIN_REMOVED = "message.touhou_little_maid_personality.eternal_vow.join_removed";

	/**
	 * Results of classifyEntityInteract; only INTERACT_BLOCK_TAME also sends a message to the
	 * player.
	 */
	private static final int INTERACT_ALLOW = 0;

	private static final int INTERACT_BLOCK_FOREIGN = 1;

	private static final int INTERACT_BLOCK_TAME = 2;

	private EternalVow() {
	}

	// Vow values are mirrored under the module-prefixed key and the legacy key;
	// reading a legacy-only value migrates it to both.
	private static String moduleKey(String legacyKey) {
		return "TLMP_" + legacyKey;
	}

	/**
	 * Example: "TLMP_EternalVowBound" becomes "EternalVowBound". Keys without the module prefix,
	 * such as "TLMP_VowModule", come back unchanged.
	 */
	private static String legacyKeyOf(String key) {
		if (key.startsWith(MODULE_VOW_KEY_PREFIX)) {
			return LEGACY_VOW_KEY_PREFIX + key.substring(MODULE_VOW_KEY_PREFIX.length());
		}
		return key;
	}

	/**
	 * A missing marker counts as ours; only a string marker naming a different module makes the
	 * data foreign.
	 */
	public static boolean vowDataBelongsToOtherMod(CompoundTag tag) {
		return tag != null && tag.contains(KEY_MODULE, Tag.TAG_STRING)
				&& !"touhou_little_maid_personality".equals(tag.getString(KEY_MODULE));
	}

	private static boolean isOurVowData(CompoundTag tag) {
		return tag != null && !vowDataBelongsToOtherMod(tag);
	}

	/**
	 * Adds the marker only when it is absent, so it never overwrites a foreign one.
	 */
	private static void markVowModule(CompoundTag tag) {
		if (isOurVowData(tag) && !tag.contains(KEY_MODULE, Tag.TAG_STRING))
			tag.putString(KEY_MODULE, "touhou_little_maid_personality");
	}

	/**
	 * Unlike markVowModule this overwrites any marker, turning a foreign-marked tag back into
	 * ours.
	 */
	public static void adoptAnchoredVowModule(CompoundTag tag) {
		if (tag == null)
			return;
		tag.putString(KEY_MODULE, "touhou_little_maid_personality");
	}

	/**
	 * A presence check that, unlike readLong, leaves the tag untouched.
	 */
	private static boolean hasVowLong(CompoundTag tag, String legacyKey) {
		return isOurVowData(tag)
				&& (tag.contains(moduleKey(legacyKey), Tag.TAG_LONG) || tag.contains(legacyKey, Tag.TAG_LONG));
	}

	private static void removeVowKeys(CompoundTag tag, String legacyKey) {
		if (!isOurVowData(tag))
			return;
		tag.remove(moduleKey(legacyKey));
		tag.remove(legacyKey);
	}

	private static void writeBool(CompoundTag tag, String legacyKey, boolean value) {
		if (!isOurVowData(tag))
			return;
		tag.putBoolean(moduleKey(legacyKey), value);
		tag.putBoolean(legacyKey, value);
		markVowModule(tag);
	}

	/**
	 * Type must match exactly: a value stored under the bool key as an int counts as missing and
	 * reads false. The module name wins whenever both names are present.
	 */
	private static boolean readBool(CompoundTag tag, String legacyKey) {
		if (!isOurVowData(tag))
			return false;
		String module = moduleKey(legacyKey);
		if (tag.contains(module, Tag.TAG_BYTE))
			return tag.getBoolean(module);
		if (tag.contains(legacyKey, Tag.TAG_BYTE)) {
			boolean value = tag.getBoolean(legacyKey);
			writeBool(tag, legacyKey, value);
			return value;
		}
		return false;
	}

	private static void writeInt(CompoundTag tag, String legacyKey, int value) {
		if (!isOurVowData(tag))
			return;
		tag.putInt(moduleKey(legacyKey), value);
		tag.putInt(legacyKey, value);
		markVowModule(tag);
	}

	/**
	 * Same pattern as readBool for ints; a missing or wrongly typed value reads 0.
	 */
	private static int readInt(CompoundTag tag, String legacyKey) {
		if (!isOurVowData(tag))
			return 0;
		String module = moduleKey(legacyKey);
		if (tag.contains(module, Tag.TAG_INT))
			return tag.getInt(module);
		if (tag.contains(legacyKey, Tag.TAG_INT)) {
			int value = tag.getInt(legacyKey);
			writeInt(tag, legacyKey, value);
			return value;
		}
		return 0;
	}

	private static void writeLong(CompoundTag tag, String legacyKey, long value) {
		if (!isOurVowData(tag))
			return;
		tag.putLong(moduleKey(legacyKey), value);
		tag.putLong(legacyKey, value);
		markVowModule(tag);
	}

	/**
	 * Same pattern for longs; 0 doubles as the never-written value in the tamed-time and cooldown
	 * logic.
	 */
	private static long readLong(CompoundTag tag, String legacyKey) {
		if (!isOurVowData(tag))
			return 0L;
		String module = moduleKey(legacyKey);
		if (tag.contains(module, Tag.TAG_LONG))
			return tag.getLong(module);
		if (tag.contains(legacyKey, Tag.TAG_LONG)) {
			long value = tag.getLong(legacyKey);
			writeLong(tag, legacyKey, value);
			return value;
		}
		return 0L;
	}

	private static void writeDouble(CompoundTag tag, String legacyKey, double value) {
		if (!isOurVowData(tag))
			return;
		tag.putDouble(moduleKey(legacyKey), value);
		tag.putDouble(legacyKey, value);
		markVowModule(tag);
	}

	private static double readDouble(CompoundTag tag, String legacyKey) {
		if (!isOurVowData(tag))
			return 0.0D;
		String module = moduleKey(legacyKey);
		if (tag.contains(module, Tag.TAG_DOUBLE))
			return tag.getDouble(module);
		if (tag.contains(legacyKey, Tag.TAG_DOUBLE)) {
			double value = tag.getDouble(legacyKey);
			writeDouble(tag, legacyKey, value);
			return value;
		}
		return 0.0D;
	}

	private static void writeString(CompoundTag tag, String legacyKey, String value) {
		if (!isOurVowData(tag) || value == null)
			return;
		tag.putString(moduleKey(legacyKey), value);
		tag.putString(legacyKey, value);
		markVowModule(tag);
	}

	/**
	 * Same pattern for strings; a missing value reads as an empty string, which callers treat as
	 * absent.
	 */
	private static String readString(CompoundTag tag, String legacyKey) {
		if (!isOurVowData(tag))
			return "";
		String module = moduleKey(legacyKey);
		if (tag.contains(module, Tag.TAG_STRING))
			return tag.getString(module);
		if (tag.contains(legacyKey, Tag.TAG_STRING)) {
			String value = tag.getString(legacyKey);
			writeString(tag, legacyKey, value);
			return value;
		}
		return "";
	}

	private static void writeUuid(CompoundTag tag, String legacyKey, UUID value) {
		if (!isOurVowData(tag) || value == null)
			return;
		tag.putUUID(moduleKey(legacyKey), value);
		tag.putUUID(legacyKey, value);
		markVowModule(tag);
	}

	/**
	 * Works through hasUUID, so the UUID must be stored in the int-array form putUUID writes.
	 */
	private static UUID readUuid(CompoundTag tag, String legacyKey) {
		if (!isOurVowData(tag))
			return null;
		String module = moduleKey(legacyKey);
		if (tag.hasUUID(module))
			return tag.getUUID(module);
		if (tag.hasUUID(legacyKey)) {
			UUID value = tag.getUUID(legacyKey);
			writeUuid(tag, legacyKey, value);
			return value;
		}
		return null;
	}

	private static void writeStringList(CompoundTag tag, String legacyKey, ListTag list) {
		if (!isOurVowData(tag) || list == null)
			return;
		tag.put(moduleKey(legacyKey), list.copy());
		tag.put(legacyKey, list.copy());
		markVowModule(tag);
	}

	/**
	 * Returns copies so a caller can edit the list without touching the tag; getList yields an
	 * empty list when the stored elements are not strings.
	 */
	private static ListTag readStringList(CompoundTag tag, String legacyKey) {
		if (!isOurVowData(tag))
			return new ListTag();
		String module = moduleKey(legacyKey);
		if (tag.contains(module, Tag.TAG_LIST))
			return tag.getList(module, Tag.TAG_STRING).copy();
		if (tag.contains(legacyKey, Tag.TAG_LIST)) {
			ListTag value = tag.getList(legacyKey, Tag.TAG_STRING);
			writeStringList(tag, legacyKey, value);
			return value.copy();
		}
		return new ListTag();
	}

	public static boolean isVowKey(String key) {
		return key != null && (key.startsWith(LEGACY_VOW_KEY_PREFIX) || key.startsWith(MODULE_VOW_KEY_PREFIX)
				|| EternalVowDossier.isDossierKey(key));
	}

	/**
	 * Returns false without writing when the target is foreign-marked or the source names another
	 * module. Each vow key is written under both names, dossier keys go through writeDossierId,
	 * and transient keys are skipped.
	 */
	public static boolean importVowData(CompoundTag target, CompoundTag vow) {
		if (!isOurVowData(target) || vow == null)
			return false;
		if (vowDataBelongsToOtherMod(vow))
			return false;
		boolean applied = false;
		for (String key : vow.getAllKeys()) {
			if (EternalVowDossier.isDossierKey(key)) {
				String dossierId = vow.getString(key);
				// A dossier key holding an empty id is ignored rather than written.
				if (!dossierId.isEmpty()) {
					EternalVowDossier.writeDossierId(target, dossierId);
					applied = true;
				}
				continue;
			}
			if (!isVowKey(key) || isTransientVowKey(legacyKeyOf(key)))
				continue;
			Tag value = vow.get(key);
			if (value == null)
				continue;
			String legacy = legacyKeyOf(key);
			target.put(legacy, value.copy());
			target.put(moduleKey(legacy), value.copy());
			applied = true;
		}
		if (applied)
			markVowModule(target);
		return applied;
	}

	/**
	 * Returns an empty tag if owner, token or dossier id is missing. Otherwise the segment holds
	 * legacy-named keys, enough for importVowData to make a maid read as bound, with the second
	 * roll set to 0.
	 */
	public static CompoundTag minimalVowSegment(UUID owner, int personality, String token, String dossierId) {
		CompoundTag segment = new CompoundTag();
		if (owner == null || token == null || token.isEmpty() || dossierId == null || dossierId.isEmpty())
			return segment;
		segment.putBoolean(KEY_BOUND, true);
		segment.putString(KEY_OWNER, owner.toString());
		segment.putInt(KEY_P1, personality);
		segment.putInt(KEY_P2, 0);
		segment.putString(KEY_BINDING_TOKEN, token);
		segment.putString("TLMP_TlpmDossierId", dossierId);
		return segment;
	}

	/**
	 * Keys keep their original names here; mirroring only happens when importVowData writes them
	 * back.
	 */
	public static CompoundTag exportVowData(CompoundTag source) {
		CompoundTag exported = new CompoundTag();
		if (source == null || vowDataBelongsToOtherMod(source))
			return exported;
		for (String key : source.getAllKeys()) {
			if (!isVowKey(key) || isTransientVowKey(legacyKeyOf(key)))
				continue;
			Tag value = source.get(key);
			if (value != null)
				exported.put(key, value.copy());
		}
		return exported;
	}

	/**
	 * Covers the maid's dormant flag, the four player-side dormant keys and the last-damage time.
	 */
	private static boolean isTransientVowKey(String legacyKey) {
		return legacyKey.startsWith(KEY_DORMANT) || KEY_LAST_PLAYER_DAMAGE.equals(legacyKey);
	}

	public static boolean isTransientVowState(String rawKey) {
		return rawKey != null && isVowKey(rawKey) && isTransientVowKey(legacyKeyOf(rawKey));
	}

	/**
	 * Tries anchors in order: a dossier id on the entity that the world table knows; failing that,
	 * a binding token the ledger maps to a player; failing that, a dossier found by her UUID,
	 * accepted only through isUuidAnchorHolder. Once an anchor holds, the module marker is forced
	 * back, and the snapshot segment is imported if she still does not read as bound. Returns
	 * whether she reads as bound afterwards.
	 */
	public static boolean repairVowIdentityIfAnchored(Entity entity) {
		if (entity == null || entity.level().isClientSide())
			return false;
		if (!TouhouLittleMaidPersonality.isMaid(entity))
			return false;
		if (isBound(entity))
			return false;
		MinecraftServer server = entity.level().getServer();
		if (server == null)
			return false;
		String onEntity = EternalVowDossier.peekDossierId(entity);
		boolean anchoredByDossier = !onEntity.isEmpty() && EternalVowDossier.hasEntry(server, onEntity);
		String effectiveDossier = onEntity;
		String anchor;
		boolean dossierKeyWiped = false;
		if (anchoredByDossier) {
			// If the table maps her UUID to a different dossier, the two anchors disagree and
			// nothing is repaired.
			String byUuid = EternalVowDossier.lookupDossierId(server, entity.getUUID());
			if (byUuid != null && !byUuid.equals(onEntity))
				return false;
			anchor = "世界档案表 " + onEntity;
		} else {
			// Read without the module check because the marker may currently name another module.
			String token = rawBindingTokenBypassModule(entity);
			EternalVowLedger ledger = token.isEmpty() ? null : EternalVowLedger.get(server);
			UUID anchoredOwner = ledger == null ? null : ledger.playerOfToken(token);
			if (anchoredOwner != null) {
				anchor = "世界账本令牌（该令牌登记在玩家 " + anchoredOwner + " 名下）";
			} else {
				String byUuid = EternalVowDossier.lookupDossierId(server, entity.getUUID());
				if (byUuid == null)
					return false;
				if (!isUuidAnchorHolder(entity, server, byUuid, onEntity))
					return false;
				effectiveDossier = byUuid;
				dossierKeyWiped = true;
				anchor = "世界档案表按实体 UUID 反查（档案 " + byUuid + " 记的 EntityUuid 就是她）";
			}
		}
		CompoundTag tag = entity.getPersistentData();
		boolean foreignModule = vowDataBelongsToOtherMod(tag);
		String previousModule = tag.getString(KEY_MODULE);
		tag.putString(KEY_MODULE, "touhou_little_maid_personality");
		if (dossierKeyWiped)
			EternalVowDossier.writeDossierId(tag, effectiveDossier);
		boolean restored = false;
		// Rewriting the marker alone can make her existing keys readable again; in that case
		// isBound is already true and nothing is imported.
		if (!isBound(entity) && !effectiveDossier.isEmpty()) {
			CompoundTag segment = EternalVowSnapshot.vowSegmentOf(server, effectiveDossier);
			if (!segment.isEmpty())
				restored = importVowData(tag, segment);
		}
		boolean bound = isBound(entity);
		LOGGER.warn(
				"[TLMP] C-3 锚点修复：实体 {}（{}）自身读不出誓约，但锚点成立【{}】，且归属标记{}⇒ 已按锚点把归属标记写回 {}{}，誓约段{}",
				entity.getUUID(), EntityType.getKey(entity.getType()), anchor,
				foreignModule ? "被改成了别的模组 id：" + previousModule : "缺失 / 无害", "touhou_little_maid_personality",
				dossierKeyWiped ? "、档案 ID 键也已补回 " + effectiveDossier : "",
				restored ? "也已按快照回填（修复后 isBound=" + bound + "）"
						: bound ? "本来就在（无需回填）"
								: effectiveDossier.isEmpty() ? "无法回填（连档案 ID 都没有，拿不到快照段落）—— 已如实记录，她仍未被读成誓约女仆"
										: "无法回填（档案 " + effectiveDossier + " 没有可用的快照段落）—— 已如实记录，她仍未被读成誓约女仆");
		return bound;
	}

	private static boolean isUuidAnchorHolder(Entity entity, MinecraftServer server, String dossierId,
			String onEntity) {
		// Only a maid carrying no dossier id can be matched by UUID. The recorded owner comes from
		// the dossier table, or else from the snapshot, and must equal her current owner.
		if (!onEntity.isEmpty())
			return false;
		UUID recordedOwner = EternalVowDossier.ownerOf(server, dossierId);
		if (recordedOwner == null) {
			EternalVowSnapshot.SnapshotInfo info = EternalVowSnapshot.infoOf(server, dossierId);
			recordedOwner = info == null ? null : info.owner();
		}
		if (recordedOwner == null)
			return false;
		return recordedOwner.equals(PersonalityLogic.ownerUuid(entity));
	}

	static void restoreRevivedVow(LivingEntity maid, CompoundTag vow) {
		// Works on a copy of the segment. It stops if the bound flag is missing, if the recorded
		// owner differs from her current owner, or if the owner already has another vow maid or a
		// different ledger token.
		if (maid == null || maid.level().isClientSide() || vow == null || vow.isEmpty())
			return;
		UUID ownerId = PersonalityLogic.ownerUuid(maid);
		CompoundTag segment = vow.copy();
		if (!readBool(segment, KEY_BOUND))
			return;
		UUID recordedOwner = parseUuid(readString(segment, KEY_OWNER));
		if (recordedOwner != null && !recordedOwner.equals(ownerId)) {
			LOGGER.warn(
					"[TLMP] 祭坛复活放弃写回誓约：誓约段记录的 Owner={} 与当前主人={} 不一致（女仆 {}）——登记条目被抢 / 归属不符，这份誓约不属于这只女仆，未写入任何誓约键",
					recordedOwner, ownerId, maid.getUUID());
			return;
		}
		MinecraftServer server = maid.level().getServer();
		if (ownerId != null && hasVowConflict(server, ownerId, maid, segment)) {
			LOGGER.info("[TLMP] 祭坛复活的誓约女仆 {} 被剥离誓约：主人 {} 名下已有先来的誓约女仆", maid.getUUID(), ownerId);
			return;
		}
		// Nothing after this runs if no key could be imported, so a refused segment leaves no
		// modifiers or ledger changes behind.
		if (!importVowData(maid.getPersistentData(), segment))
			return;
		applyVowModifiers(maid);
		// An ownerless maid keeps the imported data; enforceHeavy later restores the recorded
		// owner as her tame owner.
		if (ownerId == null) {
			LOGGER.warn("[TLMP] 祭坛复活的誓约女仆 {} 没有主人，仍按胶片原样写回了誓约数据（随后 enforceHeavy 会把她的主人恢复为誓约段记录的 Owner={}）",
					maid.getUUID(), recordedOwner);
			return;
		}
		// Online owners get their player-side flags and ledger entry; an offline owner only gets
		// the ledger entry.
		Player owner = serverPlayer(maid, ownerId);
		if (owner != null) {
			markOwnerVowed(owner, maid.getUUID());
		} else if (server != null) {
			EternalVowLedger ledger = EternalVowLedger.get(server);
			if (ledger != null)
				ledger.markVow(ownerId);
		}
		if (server != null) {
			String revivedToken = readString(segment, KEY_BINDING_TOKEN);
			if (!revivedToken.isEmpty()) {
				EternalVowLedger ledger = EternalVowLedger.get(server);
				if (ledger != null)
					ledger.adoptMaidToken(ownerId, revivedToken);
			}
		}
		// A fresh snapshot records the restored state, so later repairs start from it.
		EternalVowSnapshot.capture(maid);
	}

	private static boolean hasVowConflict(MinecraftServer server, UUID ownerId, LivingEntity revived,
			CompoundTag vowSegment) {
		if (server == null)
			return false;
		EternalVowLedger ledger = EternalVowLedger.get(server);
		if (ledger != null) {
			String occupied = ledger.maidTokenOf(ownerId);
			if (occupied != null && !occupied.isEmpty()) {
				String revivedToken = readString(vowSegment, EternalVow.KEY_BINDING_TOKEN);
				if (!revivedToken.isEmpty() && !occupied.equals(revivedToken))
					return true;
			}
		}
		return findBoundMaidOf(server, ownerId, revived) != null;
	}

	public static boolean isBound(Entity maid) {
		return maid != null && readBool(maid.getPersistentData(), KEY_BOUND);
	}

	public static boolean boundFlagOf(CompoundTag vowData) {
		return vowData != null && readBool(vowData, KEY_BOUND);
	}

	public static boolean hasVow(Player player) {
		return player != null && readBool(player.getPersistentData(), KEY_HAS_VOW);
	}

	public static UUID vowedMaidId(Player player) {
		if (player == null)
			return null;
		return parseUuid(readString(player.getPersistentData(), KEY_MAID));
	}

	/**
	 * Creates and stores a random UUID token the first time it is asked for, so even a read
	 * persists one; buildVowVault calls it just for that.
	 */
	public static String getBindingToken(Entity maid) {
		if (maid == null)
			return "";
		CompoundTag tag = maid.getPersistentData();
		String token = readString(tag, KEY_BINDING_TOKEN);
		if (token.isEmpty()) {
			token = UUID.randomUUID().toString();
			writeString(tag, KEY_BINDING_TOKEN, token);
		}
		return token;
	}

	/** Her binding token, or "" when she has none; unlike getBindingToken, nothing is written. */
	public static String peekBindingToken(Entity maid) {
		return rawBindingTokenOf(maid);
	}

	/** The binding token in the dossier's snapshot, or "" when there is no snapshot or token. */
	public static String snapshotVowToken(MinecraftServer server, String dossierId) {
		EternalVowSnapshot.SnapshotInfo info = EternalVowSnapshot.infoOf(server, dossierId);
		return info == null ? "" : info.token();
	}

	public static String bindingTokenOf(CompoundTag vowData) {
		if (vowData == null)
			return "";
		return readString(vowData, KEY_BINDING_TOKEN);
	}

	public static UUID vowOwnerOf(Entity maid) {
		return maid == null ? null : parseUuid(readString(maid.getPersistentData(), KEY_OWNER));
	}

	/**
	 * Reads both key names with no module check and no migration, so it works on foreign-marked
	 * tags and never writes.
	 */
	public static String rawBindingTokenBypassModule(Entity maid) {
		if (maid == null)
			return "";
		CompoundTag tag = maid.getPersistentData();
		String module = moduleKey(KEY_BINDING_TOKEN);
		if (tag.contains(module, Tag.TAG_STRING))
			return tag.getString(module);
		if (tag.contains(KEY_BINDING_TOKEN, Tag.TAG_STRING))
			return tag.getString(KEY_BINDING_TOKEN);
		return "";
	}

	public static LivingEntity findLegacyVowMatch(ServerPlayer player, LivingEntity target) {
		// Returns the target only when she is the single loaded, unbound maid of this player with
		// the gift flag set; two such maids in any levels give null.
		if (player == null || target == null)
			return null;
		if (!(target.level() instanceof ServerLevel level))
			return null;
		if (!TouhouLittleMaidPersonality.isMaid(target))
			return null;
		if (!readBool(target.getPersistentData(), KEY_GAVE) || isBound(target))
			return null;
		if (!player.getUUID().equals(PersonalityLogic.ownerUuid(target)))
			return null;
		List<LivingEntity> candidates = new ArrayList<>();
		for (ServerLevel scan : level.getServer().getAllLevels()) {
			for (Entity entity : scan.getAllEntities())
				if (entity instanceof LivingEntity m) {
					if (TouhouLittleMaidPersonality.isMaid(m) && readBool(m.getPersistentData(), KEY_GAVE) && !isBound(m)
							&& player.getUUID().equals(PersonalityLogic.ownerUuid(m)))
						candidates.add(m);
				}
		}
		return candidates.size() == 1 && candidates.get(0) == target ? target : null;
	}

	public static boolean bind(LivingEntity maid, Player player) {
		// Steps run in order: slot check, roll lock, owner and bound flag, dossier and UUID files,
		// snapshot, modifiers and follow mode, player flags with the token, then the companion
		// record and vow line. The bound flag is written before the snapshot, so the captured
		// segment includes it.
		if (maid.level().isClientSide())
			return false;
		if (vowSlotHeldByAnother(maid, player)) {
			if (player != null)
				player.displayClientMessage(Component.translatable("message.touhou_little_maid_personality.eternal_vow.slot_taken").withStyle(ChatFormatting.LIGHT_PURPLE), true);
			return false;
		}
		CompoundTag tag = maid.getPersistentData();
		// Without a personality capability no rolls are locked and the vow line is chosen for roll
		// 0.
		int firstRoll = 0;
		Optional<IPersonalityData> personality = PersonalityCapabilities.of(maid);
		if (personality.isPresent()) {
			IPersonalityData data = personality.orElse(null);
			if (data != null) {
				writeInt(tag, KEY_P1, data.getFirstRoll());
				writeInt(tag, KEY_P2, data.getSecondRoll());
				writeInt(tag, KEY_ROLL_VERSION, 2);
				firstRoll = data.getFirstRoll();
			}
		}
		writeString(tag, KEY_OWNER, player.getUUID().toString());
		writeBool(tag, KEY_BOUND, true);
		String dossierId = EternalVowDossier.getDossierId(maid);
		EternalVowDossier.record(maid.level().getServer(), dossierId, player.getUUID(), maid.getUUID(),
				maid.getName().getString());
		VowUuidFile.record(maid.level().getServer(), player.getUUID(), maid.getUUID());
		EternalVowSnapshot.capture(maid);
		applyModifiers(maid);
		forceFollow(maid);
		markOwnerVowed(player, maid.getUUID(), getBindingToken(maid));
		CarryVowServer.sendCompanionRecord(player, maid);
		String vowLineKey = MaidDialogueLibrary.vowLine(firstRoll);
		if (vowLineKey != null)
			player.sendSystemMessage(Component.translatable("message.touhou_little_maid_personality.vow_line_chat", maid.getName(), Component.translatable(vowLineKey)));
		return true;
	}

	private static boolean vowSlotHeldByAnother(LivingEntity maid, Player player) {
		// Only applies when the ledger says the player already holds a vow; then either a
		// different non-empty ledger token or another loaded bound maid of this player takes the
		// slot.
		if (maid == null || player == null)
			return false;
		MinecraftServer server = maid.level().getServer();
		if (server == null)
			return false;
		EternalVowLedger ledger = EternalVowLedger.get(server);
		if (ledger != null && ledger.hasVow(player.getUUID())) {
			String occupied = ledger.maidTokenOf(player.getUUID());
			String mine = readString(maid.getPersistentData(), KEY_BINDING_TOKEN);
			if (occupied != null && !occupied.isEmpty() && !mine.isEmpty() && !occupied.equals(mine))
				return true;
			return findBoundMaidOf(server, player.getUUID(), maid) != null;
		}
		return false;
	}

	public static void markOwnerVowed(Player player, UUID maidId) {
		// Passes no token, so the ledger records the vow without a maid token.
		markOwnerVowed(player, maidId, null);
	}

	public static void markOwnerVowed(Player player, UUID maidId, String maidToken) {
		if (player == null)
			return;
		CompoundTag playerData = player.getPersistentData();
		writeBool(playerData, KEY_HAS_VOW, true);
		if (maidId != null)
			writeString(playerData, KEY_MAID, maidId.toString());
		// The ledger is only updated on the server side.
		if (player.level() instanceof ServerLevel level) {
			EternalVowLedger ledger = EternalVowLedger.get(level);
			if (ledger != null)
				ledger.markVow(player.getUUID(), maidToken);
		}
	}

	// Returns null when every requirement is met, "" to stay silent, otherwise the message key of the first unmet one.
	private static String unmetVowRequirement(LivingEntity maid, Player player) {
		// Returns silently, without naming a requirement, on the client, for non-maids, ownerless
		// maids, maids already bound or gifted, and owners who are not server players. The
		// remaining checks run in a fixed order, so the player only ever hears the first unmet
		// one.
		if (maid.level().isClientSide() || !TouhouLittleMaidPersonality.isMaid(maid))
			return REQUIREMENT_SILENT;
		UUID owner = PersonalityLogic.ownerUuid(maid);
		if (owner == null)
			return REQUIREMENT_SILENT;
		CompoundTag tag = maid.getPersistentData();
		if (readBool(tag, KEY_BOUND) || readBool(tag, KEY_GAVE))
			return REQUIREMENT_SILENT;
		if (player == null)
			player = serverPlayer(maid, owner);
		if (!(player instanceof ServerPlayer serverPlayer))
			return REQUIREMENT_SILENT;
		MaidStats stats = MaidStatsStore.get(maid);
		// Closeness, loyalty and mood must be exactly 100, while obsession only needs to reach
		// 100.
		if (stats.closeness != 100 || stats.loyalty != 100 || stats.mood != 100
				|| stats.obsession < 100)
			return REQ_STATS;
		if (stats.resentment >= 10)
			return REQ_RESENTMENT;
		if (PersonalityLogic.getFavorability(maid) < 384)
			return REQ_FAVORABILITY;
		if (hasPlayerKilled(serverPlayer, maid))
			return REQ_NEVER_KILLED;
		if (!isFollowing(maid))
			return REQ_FOLLOWING;
		// A 0.5 tolerance: with max health 40 she needs at least 39.5.
		if (maid.getHealth() < maid.getMaxHealth() - 0.5F)
			return REQ_HEALTH;
		if (!PersonalityLogic.isIdleMode(maid))
			return REQ_IDLE;
		if (!isTamedLongEnough(tag))
			return REQ_TAMED_TIME;
		if (playerDamagedRecently(tag))
			return REQ_NO_RECENT_DAMAGE;
		if (!requiredTrinketsSatisfied(maid, serverPlayer))
			return REQ_TRINKET;
		if (!maid.hasCustomName())
			return REQ_NAMED;
		if (TlmpTags.getInt(tag, KEY_VOW_GIFT_COUNT) < MIN_VOW_GIFT_COUNT)
			return REQ_GIFTS;
		if (TlmpTags.getInt(tag, KEY_VOW_HURT_COUNT) >= MAX_VOW_HURT_COUNT)
			return REQ_HURT_COUNT;
		if (!advancementRatioAtLeast(serverPlayer, VOW_VANILLA_NAMESPACE,
				VOW_VANILLA_ADVANCEMENT_PERCENT))
			return REQ_VANILLA_ADVANCEMENTS;
		if (!advancementRatioAtLeast(serverPlayer, VOW_MAID_NAMESPACE, 100))
			return REQ_MAID_ADVANCEMENTS;
		if (serverPlayer.experienceLevel < MIN_VOW_PLAYER_LEVEL)
			return REQ_PLAYER_LEVEL;
		if (!maidExperienceLevelEnough(maid))
			return REQ_MAID_EXP_LEVEL;
		if (!nearOwnerRatioEnough(tag, serverPlayer))
			return REQ_NEAR_OWNER;
		return null;
	}

	private static boolean maidExperienceLevelEnough(LivingEntity maid) {
		// Read by reflection; if the method is missing or throws, the requirement counts as unmet
		// and a warning is logged. Example: 8,399 experience gives 8,399 / 120 = 69 and fails;
		// 8,400 gives 70 and passes.
		Object raw = invokeNoArg(maid, "getExperience");
		if (raw instanceof Number number)
			return number.intValue() / VOW_MAID_EXP_PER_LEVEL >= MIN_VOW_MAID_EXP_LEVEL;
		LOGGER.warn(
				"[TLMP] 读不出女仆 {}（{}）的经验值 —— TLM 前置版本可能没有 EntityMaid#getExperience()。永恒誓言缔结前置条件「女仆经验等级 ≥ {}」按**未满足**处理（这不是经验不够，而是取不到值，请核查前置版本）",
				maid.getUUID(), EntityType.getKey(maid.getType()), MIN_VOW_MAID_EXP_LEVEL);
		return false;
	}

	private static boolean advancementRatioAtLeast(ServerPlayer player, String namespace, int percent) {
		// Only advancements in the given namespace that have a display entry count. Example: 90 of
		// 100 done gives 9,000 >= 9,000 and passes, while 89 fails; long arithmetic avoids int
		// overflow, and zero counted advancements fail.
		MinecraftServer server = player.getServer();
		if (server == null)
			return false;
		int total = 0;
		int done = 0;
		for (AdvancementHolder holder : server.getAdvancements().getAllAdvancements()) {
			if (!namespace.equals(holder.id().getNamespace()) || holder.value().display().isEmpty())
				continue;
			total++;
			if (player.getAdvancements().getOrStartProgress(holder).isDone())
				done++;
		}
		return total > 0 && done * 100L >= (long) total * percent;
	}

	private static boolean nearOwnerRatioEnough(CompoundTag tag, ServerPlayer player) {
		// Example: 100,000 ticks of play time need at least 60,000 near ticks. Zero or negative
		// play time fails.
		long nearTicks = TlmpTags.getLong(tag, KEY_VOW_NEAR_TICKS);
		long totalTicks = player.getStats().getValue(Stats.CUSTOM.get(Stats.PLAY_TIME));
		if (totalTicks <= 0L)
			return false;
		return nearTicks * 100L >= totalTicks * (long) VOW_NEAR_OWNER_PERCENT;
	}

	public static void recordGiftGiven(LivingEntity maid) {
		// Each gift also forgives one owner hit, never taking the hurt count below zero.
		if (maid == null)
			return;
		CompoundTag tag = maid.getPersistentData();
		TlmpTags.putInt(tag, KEY_VOW_GIFT_COUNT, TlmpTags.getInt(tag, KEY_VOW_GIFT_COUNT) + 1);
		int hurtCount = TlmpTags.getInt(tag, KEY_VOW_HURT_COUNT);
		if (hurtCount > 0)
			TlmpTags.putInt(tag, KEY_VOW_HURT_COUNT, hurtCount - 1);
	}

	public static void recordOwnerDamage(LivingEntity maid) {
		// Each owner hit adds one; at 20 net hits the vow is blocked until gifts bring the count
		// down.
		if (maid == null)
			return;
		CompoundTag tag = maid.getPersistentData();
		TlmpTags.putInt(tag, KEY_VOW_HURT_COUNT, TlmpTags.getInt(tag, KEY_VOW_HURT_COUNT) + 1);
	}

	private static boolean requiredTrinketsSatisfied(LivingEntity maid, Player player) {
		// Without a capability both rolls stay 0, so the loop checks roll 0 twice and needs the
		// iron ring. Example: rolls 5 and 0 need only the white pillow; rolls 5 and 52 need the
		// white pillow, since 52 is skipped.
		int[] rolls = { 0, 0 };
		PersonalityCapabilities.of(maid).ifPresent(data -> {
			rolls[0] = data.getFirstRoll();
			rolls[1] = data.getSecondRoll();
		});
		// A second roll of 0 is no second trait: a one-trait maid needs only her first trinket.
		for (int roll : rolls[1] == 0 && rolls[0] != 0 ? new int[] { rolls[0] } : rolls) {
			// Roll 1 needs its trinket worn as a curio by the player rather than held by the maid.
			if (roll == 1) {
				// Without a player, or without the item in a curio slot, the check fails.
				if (player == null
						|| !CuriosCompat.isEquippedAsCurio(player, TouhouLittleMaidPersonality.PARANOID_LOVE.get()))
					return false;
				continue;
			}
			if (isLinkedHiddenPersonality(roll))
				continue;
			// A roll with no trinket in the switch fails the requirement.
			Item needed = personalityTrinket(roll);
			if (needed == null)
				return false;
			if (!LootTrinketMaidBauble.hasBauble(maid, needed))
				return false;
		}
		return true;
	}

	public static boolean isLinkedHiddenPersonality(int roll) {
		// Rolls 50 to 54 need no trinket of their own.
		return roll == 52 || roll == 50 || roll == 51 || roll == 53 || roll == 54;
	}

	private static Item personalityTrinket(int roll) {
		// Roll 1 has no case because requiredTrinketsSatisfied handles it as a player curio; any
		// other unknown roll maps to null.
		return switch (roll) {
			case 0 -> TouhouLittleMaidPersonality.IRON_RING.get();
			case 2 -> TouhouLittleMaidPersonality.CAMERA.get();
			case 3 -> TouhouLittleMaidPersonality.BURGER.get();
			case 4 -> TouhouLittleMaidPersonality.JACK_IN_THE_BOX.get();
			case 5 -> TouhouLittleMaidPersonality.WHITE_PILLOW.get();
			case 6 -> TouhouLittleMaidPersonality.LOVE_LETTER.get();
			case 7 -> TouhouLittleMaidPersonality.HERE_IS_JOHNNY.get();
			case 8 -> TouhouLittleMaidPersonality.COLLAR.get();
			case 9 -> TouhouLittleMaidPersonality.LUCKY_CLOVER_COIN.get();
			case 10 -> TouhouLittleMaidPersonality.TEDDY_BEAR_PLUSH.get();
			case 11 -> TouhouLittleMaidPersonality.GIANT_STEAK.get();
			case 12 -> TouhouLittleMaidPersonality.SALAD.get();
			case 13 -> TouhouLittleMaidPersonality.CHOCOLATE.get();
			case 14 -> TouhouLittleMaidPersonality.HANDHELD_LANTERN.get();
			case 15 -> TouhouLittleMaidPersonality.INSECTICIDE_SPRAY.get();
			case 16 -> TouhouLittleMaidPersonality.MUSIC_BOX.get();
			case 17 -> TouhouLittleMaidPersonality.COIN_POUCH.get();
			case 18 -> TouhouLittleMaidPersonality.ORIGAMI_MEDAL.get();
			case 19 -> TouhouLittleMaidPersonality.BROKEN_HALO.get();
			case 20 -> TouhouLittleMaidPersonality.TELESCOPE.get();
			case 21 -> TouhouLittleMaidPersonality.FLOWER_WREATH.get();
			case 22 -> TouhouLittleMaidPersonality.BLOODY_CLEAVER.get();
			case 23 -> TouhouLittleMaidPersonality.ORNATE_QUIVER.get();
			case 24 -> TouhouLittleMaidPersonality.SPEECH_SWIRL.get();
			case 25 -> TouhouLittleMaidPersonality.NEXT_STEP.get();
			case 26 -> TouhouLittleMaidPersonality.RUBY_FRONT_VIEW.get();
			case 27 -> TouhouLittleMaidPersonality.SNOW_GLOBE.get();
			case 28 -> TouhouLittleMaidPersonality.BUZZING_PHONE.get();
			case 29 -> TouhouLittleMaidPersonality.GOLDEN_CHALICE.get();
			case 30 -> TouhouLittleMaidPersonality.GOLDEN_PRAYER_BEADS.get();
			case 31 -> TouhouLittleMaidPersonality.NAME_KNOT.get();
			default -> null;
		};
	}

	private static boolean isTamedLongEnough(CompoundTag tag) {
		return readLong(tag, KEY_TAMED_MS) >= MIN_TAMED_REAL_MS;
	}

	private static boolean playerDamagedRecently(CompoundTag tag) {
		// A stored 0 means never hit; a hit less than two hours ago blocks the vow.
		long last = readLong(tag, KEY_LAST_PLAYER_DAMAGE);
		return last != 0L && System.currentTimeMillis() - last < PLAYER_DAMAGE_WINDOW_MS;
	}

	private static void grantOnWake(ServerPlayer player) {
		// Returns at once if the player already holds a vow. Only maids in the player's current
		// level are scanned, and each eligible maid found gets her own vow item.
		if (hasVow(player))
			return;
		Level level = player.level();
		List<LivingEntity> maids = new ArrayList<>();
		for (Entity entity : ((ServerLevel) level).getAllEntities())
			if (entity instanceof LivingEntity m) {
				if (TouhouLittleMaidPersonality.isMaid(m) && player.getUUID().equals(PersonalityLogic.ownerUuid(m)))
					maids.add(m);
			}
		for (LivingEntity maid : maids) {
			String unmet = unmetVowRequirement(maid, player);
			if (unmet != null) {
				if (!unmet.isEmpty())
					player.displayClientMessage(Component.translatable(unmet, maid.getDisplayName()), false);
				continue;
			}
			// Checked after the requirements, so a maid whose slot is taken is skipped without any
			// message.
			if (vowSlotHeldByAnother(maid, player))
				continue;
			CompoundTag tag = maid.getPersistentData();
			if (readBool(tag, KEY_GAVE))
				continue;
			// The gift flag is set before the item is made, so the same maid cannot earn a second
			// item on a later wake.
			writeBool(tag, KEY_GAVE, true);
			ItemStack vow = new ItemStack(TouhouLittleMaidPersonality.ETERNAL_VOW.get());
			// The item carries the maid's UUID and binding token; getBindingToken creates the
			// token now if she has none.
			TouhouLittleMaidPersonality.editTag(vow,
					t -> t.putString("BoundMaid", maid.getUUID().toString()));
			TouhouLittleMaidPersonality.editTag(vow,
					t -> t.putString("BoundMaidToken", getBindingToken(maid)));
			// A full inventory makes the item drop at the player's feet instead.
			if (!player.getInventory().add(vow))
				player.drop(vow, false);
			player.displayClientMessage(Component.translatable("message.touhou_little_maid_personality.eternal_vow.gift").withStyle(ChatFormatting.LIGHT_PURPLE), false);
		}
	}

	@SubscribeEvent
	public static void onPlayerWakeUp(PlayerWakeUpEvent event) {
		if (event.getEntity() instanceof ServerPlayer player && !player.level().isClientSide())
			grantOnWake(player);
	}

	/**
	 * Runs at highest priority so the maid's own attack is cancelled before other listeners act.
	 * Hammer hits pass through unchanged, miss hits are just cancelled, and everything else is
	 * cancelled and redirected.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onMaidAttack(MaidAttackEvent event) {
		EntityMaid maid = event.getMaid();
		if (maid.level().isClientSide() || !isBound(maid))
			return;
		if (InflatableHammerFeature.isHammerMaidHit(maid, event.getSource()))
			return;
		if (MaidMissFeature.isMaidMissHit(maid, event.getSource())) {
			event.setCanceled(true);
			return;
		}
		event.setCanceled(true);
		transferAttack(maid, event.getSource(), event.getAmount());
	}

	/**
	 * Same split as onMaidAttack, but for incoming damage on any bound entity: the hit is
	 * cancelled and passed to transferAttack.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onAttack(LivingIncomingDamageEvent event) {
		if (!(event.getEntity() instanceof LivingEntity victim))
			return;
		if (victim.level().isClientSide() || !isBound(victim))
			return;
		if (InflatableHammerFeature.isHammerMaidHit(victim, event.getSource()))
			return;
		if (MaidMissFeature.isMaidMissHit(victim, event.getSource())) {
			event.setCanceled(true);
			return;
		}
		event.setCanceled(true);
		transferAttack(victim, event.getSource(), event.getAmount());
	}

	// Hits aimed at a bound maid land on a random nearby mob instead.
	private static void transferAttack(Entity maid, DamageSource source, float amount) {
		// Zero or negative damage is dropped, and with no candidate in range the hit simply
		// vanishes.
		if (amount <= 0.0F)
			return;
		Entity attacker = source.getEntity();
		LivingEntity candidate = pickRedirectCandidate(maid, attacker);
		if (candidate == null)
			return;
		// A mob hitting in melee repeats its own attack on the candidate, so its real damage and
		// effects apply; any other source hurts the candidate with the original source and amount.
		if (attacker instanceof Mob mob && source.getDirectEntity() == mob)
			mob.doHurtTarget(candidate);
		else
			candidate.hurt(source, amount);
		establishAnger(candidate, attacker instanceof LivingEntity living ? living : null);
	}

	private static void establishAnger(LivingEntity candidate, LivingEntity attacker) {
		// No anger is set when there is no living attacker, when the attacker is the candidate or
		// dead, or when the attacker is itself bound.
		if (attacker == null || attacker == candidate || !attacker.isAlive())
			return;
		if (isBound(attacker))
			return;
		candidate.setLastHurtByMob(attacker);
		if (candidate instanceof Mob mob)
			mob.setTarget(attacker);
	}

	/**
	 * A player's swing at a bound entity is cancelled, and attacker.attack runs the full player
	 * attack against a nearby mob instead.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onPlayerAttack(AttackEntityEvent event) {
		if (event.getEntity().level().isClientSide() || !isBound(event.getTarget()))
			return;
		Player attacker = event.getEntity();
		if (InflatableHammerFeature.isHammerMaidSwing(attacker, event.getTarget()))
			return;
		if (MaidMissFeature.isMaidMissSwing(attacker, event.getTarget())) {
			event.setCanceled(true);
			return;
		}
		event.setCanceled(true);
		LivingEntity candidate = pickRedirectCandidate(event.getTarget(), attacker);
		if (candidate != null) {
			attacker.attack(candidate);
			establishAnger(candidate, attacker);
		}
	}

	/**
	 * Only entity hits on a bound target are cancelled; block hits and hits on other entities go
	 * through.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onProjectileImpact(ProjectileImpactEvent event) {
		if (event.getEntity().level().isClientSide())
			return;
		if (event.getRayTraceResult() instanceof EntityHitResult hit) {
			if (!isBound(hit.getEntity()))
				return;
			event.setCanceled(true);
		}
	}

	private static LivingEntity pickRedirectCandidate(Entity maid, Entity initiator) {
		// Candidates are living, non-removed, non-spectator, vulnerable mobs that are not maids,
		// excluding the maid and the attacker. They are sorted by distance to the attacker, or to
		// the maid if there is none. Example: with 3 candidates any of the 3 may be picked; with
		// 20, one of the nearest 8.
		Level level = maid.level();
		if (!(level instanceof ServerLevel))
			return null;
		List<LivingEntity> pool = level.getEntitiesOfClass(LivingEntity.class,
				maid.getBoundingBox().inflate(EternalVow.REDIRECT_RADIUS),
				target -> target != maid && target != initiator && target instanceof Mob && target.isAlive()
						&& !target.isRemoved() && !target.isSpectator() && !target.isInvulnerable()
						&& !TouhouLittleMaidPersonality.isMaid(target));
		if (pool.isEmpty())
			return null;
		Entity anchor = initiator != null ? initiator : maid;
		pool.sort(Comparator.comparingDouble(entity -> entity.distanceToSqr(anchor)));
		int limit = Math.min(EternalVow.REDIRECT_NEAREST, pool.size());
		return pool.get(ThreadLocalRandom.current().nextInt(limit));
	}

	/**
	 * Lowest priority lets other listeners set the damage first; the remainder is cut to a tenth,
	 * so 20 becomes 2.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onHurt(LivingDamageEvent.Pre event) {
		if (!(event.getEntity() instanceof LivingEntity victim))
			return;
		if (victim.level().isClientSide() || !isBound(victim))
			return;
		event.setNewDamage(event.getNewDamage() * 0.1F);
	}

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		if (!(event.getEntity() instanceof LivingEntity victim))
			return;
		if (victim.level().isClientSide() || !isBound(victim))
			return;
		UUID owner = PersonalityLogic.ownerUuid(victim);
		Player player = owner == null ? null : serverPlayer(victim, owner);
		if (player == null || !player.isAlive())
			return;
		event.setCanceled(true);
		victim.setHealth(victim.getMaxHealth());
		player.displayClientMessage(Component.translatable("message.touhou_little_maid_personality.eternal_vow.revive").withStyle(ChatFormatting.LIGHT_PURPLE), false);
	}

	@SubscribeEvent
	public static void onLivingTick(EntityTickEvent.Post event) {
		if (!(event.getEntity() instanceof LivingEntity maid))
			return;
		if (maid.level().isClientSide() || !TouhouLittleMaidPersonality.isMaid(maid))
			return;
		accumulateTamedTime(maid);
		accumulateNearOwnerTime(maid);
		tickLongingReminder(maid);
		if (!isBound(maid))
			return;
		if (isDormant(maid)) {
			UUID boundOwner = PersonalityLogic.ownerUuid(maid);
			Player owner = boundOwner == null ? null : serverPlayer(maid, boundOwner);
			if (owner instanceof ServerPlayer serverPlayer)
				undormify(maid, serverPlayer, false);
			return;
		}
		enforceTick(maid);
	}

	// Counts real time the maid spends tamed while her owner is online, in steps of at most MAX_SINGLE_ACCUMULATE_MS.
	private static void accumulateTamedTime(LivingEntity maid) {
		// Example: samples at 10,000 ms and 11,200 ms add 1,200; a 6,000 ms gap adds nothing but
		// still moves the last-sample time forward. A legacy taming time seeds the total as its
		// age, clamped between 0 and ten hours.
		CompoundTag tag = maid.getPersistentData();
		if (PersonalityLogic.ownerUuid(maid) == null)
			return;
		if (maid instanceof TamableAnimal tame && !tame.isTame())
			return;
		long now = System.currentTimeMillis();
		if (!hasVowLong(tag, KEY_TAMED_MS)) {
			long legacy = readLong(tag, KEY_TAMED_TIME);
			long seeded = legacy == 0L ? 0L : Math.max(0L, Math.min(MIN_TAMED_REAL_MS, now - legacy));
			writeLong(tag, KEY_TAMED_MS, seeded);
		}
		long last = readLong(tag, KEY_TAMED_LAST);
		// Called every tick, but sampled at most once per second.
		if (last != 0L && now - last < 1000L)
			return;
		writeLong(tag, KEY_TAMED_LAST, now);
		// The first sample only sets the starting point and adds nothing.
		if (last == 0L)
			return;
		long accumulated = readLong(tag, KEY_TAMED_MS);
		if (accumulated >= MIN_TAMED_REAL_MS)
			return;
		// The last-sample time was already updated above, so time with the owner offline is never
		// counted later.
		if (MaidCompat.ownerOffline(maid))
			return;
		long delta = now - last;
		if (delta > 0L && delta <= MAX_SINGLE_ACCUMULATE_MS)
			writeLong(tag, KEY_TAMED_MS, Math.min(MIN_TAMED_REAL_MS, accumulated + delta));
	}

	private static void accumulateNearOwnerTime(LivingEntity maid) {
		// Adds one tick while the owner is online, in the same level and within 32 blocks; the
		// count never resets here.
		UUID ownerId = PersonalityLogic.ownerUuid(maid);
		if (ownerId == null)
			return;
		if (maid instanceof TamableAnimal tame && !tame.isTame())
			return;
		Player owner = serverPlayer(maid, ownerId);
		if (owner == null)
			return;
		if (owner.level() != maid.level())
			return;
		if (maid.distanceToSqr(owner) > EternalVow.VOW_NEAR_OWNER_DISTANCE * EternalVow.VOW_NEAR_OWNER_DISTANCE)
			return;
		CompoundTag tag = maid.getPersistentData();
		TlmpTags.putLong(tag, KEY_VOW_NEAR_TICKS, TlmpTags.getLong(tag, KEY_VOW_NEAR_TICKS) + 1L);
	}

	private static void tickLongingReminder(LivingEntity maid) {
		// The counter only runs while the owner is online; when he is offline it neither grows nor
		// resets.
		CompoundTag tag = maid.getPersistentData();
		UUID ownerId = PersonalityLogic.ownerUuid(maid);
		if (ownerId == null)
			return;
		Player owner = serverPlayer(maid, ownerId);
		if (owner == null)
			return;
		boolean away = owner.level() != maid.level()
				|| maid.distanceToSqr(owner) > EternalVow.LONGING_DISTANCE * EternalVow.LONGING_DISTANCE;
		if (!away) {
			// Coming back within range clears both the counter and the flag, so the next absence
			// can notify again.
			if (TlmpTags.getLong(tag, KEY_LONGING_TICKS) != 0L || TlmpTags.getBoolean(tag, KEY_LONGING_NOTIFIED)) {
				TlmpTags.putLong(tag, KEY_LONGING_TICKS, 0L);
				TlmpTags.putBoolean(tag, KEY_LONGING_NOTIFIED, false);
			}
			return;
		}
		// Notifies once per absence, after 72,000 consecutive away ticks.
		if (TlmpTags.getBoolean(tag, KEY_LONGING_NOTIFIED))
			return;
		long ticks = TlmpTags.getLong(tag, KEY_LONGING_TICKS) + 1L;
		TlmpTags.putLong(tag, KEY_LONGING_TICKS, ticks);
		if (ticks < EternalVow.LONGING_TICKS)
			return;
		TlmpTags.putBoolean(tag, KEY_LONGING_NOTIFIED, true);
		owner.sendSystemMessage(Component.translatable("message.touhou_little_maid_personality.distant_longing",
				maid.getDisplayName()));
	}

	@SubscribeEvent
	public static void onPlayerDamageMaid(LivingDamageEvent.Pre event) {
		if (!(event.getEntity() instanceof LivingEntity victim))
			return;
		if (victim.level().isClientSide() || !TouhouLittleMaidPersonality.isMaid(victim))
			return;
		if (event.getNewDamage() <= 0.0F)
			return;
		if (!(event.getContainer().getSource().getEntity() instanceof Player player) || player == victim)
			return;
		UUID owner = PersonalityLogic.ownerUuid(victim);
		if (owner == null || !owner.equals(player.getUUID()))
			return;
		writeLong(victim.getPersistentData(), KEY_LAST_PLAYER_DAMAGE, System.currentTimeMillis());
	}

	/**
	 * Order matters: the dormant check comes first so a hidden maid is never healed or moved.
	 * Snapshots run every 600 ticks, 30 seconds, and the heavy checks every 20.
	 */
	private static void enforceTick(LivingEntity maid) {
		if (isDormant(maid))
			return;
		if (!(maid.level() instanceof ServerLevel level))
			return;
		long time = level.getGameTime();
		if (maid.getHealth() < maid.getMaxHealth())
			maid.heal(EternalVow.REGEN_PER_TICK);
		if (isHomeModeEnable(maid))
			setHomeModeEnable(maid, false);
		manageChunks(maid, level);
		if (time % 600L == 0L)
			EternalVowSnapshot.capture(maid);
		if (time % EternalVow.ENFORCE_HEAVY_INTERVAL == 0L)
			enforceHeavy(maid);
		followDimensionChange(maid);
	}

	/**
	 * Public form of the roll reset in enforceHeavy; a maid without locked keys is reset to rolls
	 * 0 and 0.
	 */
	public static void restoreLockedPersonality(Entity maid) {
		if (!(maid instanceof LivingEntity livingMaid))
			return;
		PersonalityCapabilities.of(livingMaid).ifPresent(data -> {
			int[] locked = lockedRolls(livingMaid);
			if (data.getFirstRoll() != locked[0] || data.getSecondRoll() != locked[1]) {
				data.setRolls(locked[0], locked[1]);
				TouhouLittleMaidPersonality.syncToTracking(livingMaid);
			}
		});
	}

	private static int[] lockedRolls(LivingEntity maid) {
		CompoundTag tag = maid.getPersistentData();
		return new int[] { readInt(tag, KEY_P1), readInt(tag, KEY_P2) };
	}

	private static void enforceHeavy(LivingEntity maid) {
		// Re-adds the modifiers and restores vow keys before reading the stored owner, so the
		// owner comes from the restored value.
		applyModifiers(maid);
		restoreTamperedVowKeys(maid);
		UUID ownerUuid = parseUuid(readString(maid.getPersistentData(), KEY_OWNER));
		PersonalityCapabilities.of(maid).ifPresent(data -> {
			int[] locked = lockedRolls(maid);
			if (data.getFirstRoll() != locked[0] || data.getSecondRoll() != locked[1]) {
				data.setRolls(locked[0], locked[1]);
				TouhouLittleMaidPersonality.syncToTracking(maid);
			}
		});
		// When the tame owner differs from the recorded one, she is re-tamed to the recorded owner
		// and her brain is refreshed.
		if (ownerUuid != null && maid instanceof TamableAnimal tamable) {
			UUID current = tamable.getOwnerUUID();
			if (current == null || !current.equals(ownerUuid)) {
				tamable.setOwnerUUID(ownerUuid);
				tamable.setTame(true, true);
				refreshMaidCombat(maid);
			}
		}
		// Closeness and loyalty are pinned to 100 and resentment to 10, rewriting any that drift.
		MaidStats stats = MaidStatsStore.get(maid);
		if (stats.closeness != 100)
			MaidStatsStore.set(maid, 0, 100);
		if (stats.loyalty != 100)
			MaidStatsStore.set(maid, 3, 100);
		if (stats.resentment != 10)
			MaidStatsStore.set(maid, 2, 10);
	}

	// Compares the vow keys with the in-memory vault and writes back any value changed from outside.
	private static void restoreTamperedVowKeys(LivingEntity maid) {
		// The first call only builds the vault. A changed dossier id on both sides is taken as
		// legitimate and rebuilds it instead of restoring.
		CompoundTag tag = maid.getPersistentData();
		if (vowDataBelongsToOtherMod(tag))
			return;
		UUID id = maid.getUUID();
		CompoundTag snapshot = VOW_VAULT.get(id);
		if (snapshot == null) {
			VOW_VAULT.put(id, buildVowVault(maid, tag));
			return;
		}
		String currentDossier = EternalVowDossier.getDossierId(maid);
		String snapshotDossier = readString(snapshot, "TLMP_TlpmDossierId");
		if (!currentDossier.isEmpty() && !snapshotDossier.isEmpty() && !currentDossier.equals(snapshotDossier)) {
			VOW_VAULT.put(id, buildVowVault(maid, tag));
			return;
		}
		List<String> tampered = new ArrayList<>();
		MinecraftServer server = maid.level().getServer();
		// Iterates over a copy of the key set because copyProtectedValue may remove or rewrite
		// keys.
		for (String key : new ArrayList<>(snapshot.getAllKeys())) {
			if (KEY_VAULT_STAMP.equals(key) || !isVowKey(key))
				continue;
			if (!copyProtectedValue(snapshot, tag, key))
				continue;
			tampered.add(key);
		}
		markVowModule(tag);
		// The world dossier table outranks the vault: a dossier id different from the one it
		// records for her UUID is overwritten.
		String authoritativeDossier = EternalVowDossier.lookupDossierId(server, id);
		if (authoritativeDossier != null && !authoritativeDossier.isEmpty()
				&& !authoritativeDossier.equals(EternalVowDossier.getDossierId(maid))) {
			LOGGER.warn("[TLMP] 誓约女仆 {} 的档案 ID 被外部改成 {}：按世界档案表写回 {}", maid.getName().getString(),
					EternalVowDossier.getDossierId(maid), authoritativeDossier);
			EternalVowDossier.writeDossierId(tag, authoritativeDossier);
			tampered.add("TLMP_TlpmDossierId");
		}
		for (String key : EXTRA_VAULT_KEYS)
			if (copyProtectedValue(snapshot, tag, key))
				tampered.add(key);
		// After a clean pass the vault is rebuilt, taking in new vow keys; after a tamper it is
		// kept as it was so the restored values stay authoritative.
		if (tampered.isEmpty()) {
			VOW_VAULT.put(id, buildVowVault(maid, tag));
			return;
		}
		LOGGER.warn(
				"[TLMP] 誓约女仆 {}（档案 {}）的誓约 NBT 被外部修改：已把 {} 写回正确值（注意：MC 没有 NBT 修改事件，这是每 {} tick 一次的检测 + 回填，拦不住修改的那一瞬间，但改动会在下一个检查周期内失效）",
				maid.getName().getString(), EternalVowDossier.getDossierId(maid), tampered,
				ENFORCE_HEAVY_INTERVAL);
	}

	private static CompoundTag buildVowVault(LivingEntity maid, CompoundTag tag) {
		// Makes sure the marker, a binding token and the dossier id exist before copying. The
		// tamed-time accumulator keys are left out because they change every second and would
		// always look tampered.
		markVowModule(tag);
		getBindingToken(maid);
		EternalVowDossier.writeDossierId(tag, EternalVowDossier.getDossierId(maid));
		CompoundTag snapshot = new CompoundTag();
		for (String key : new ArrayList<>(tag.getAllKeys())) {
			if (!isVowKey(key) || isTransientVowKey(legacyKeyOf(key)) || isTamedAccumulatorKey(legacyKeyOf(key)))
				continue;
			Tag value = tag.get(key);
			if (value != null)
				snapshot.put(key, value.copy());
		}
		for (String key : EXTRA_VAULT_KEYS) {
			Tag value = tag.get(key);
			if (value != null)
				snapshot.put(key, value.copy());
		}
		snapshot.putLong(KEY_VAULT_STAMP, System.currentTimeMillis());
		return snapshot;
	}

	private static boolean copyProtectedValue(CompoundTag snapshot, CompoundTag tag, String key) {
		// Three cases: a key absent from the vault is removed from the tag; a missing value or a
		// type change is rewritten; a changed value of the same type is rewritten. Returns whether
		// anything changed.
		Tag expected = snapshot.get(key);
		Tag actual = tag.get(key);
		boolean tampered;
		if (expected == null) {
			tampered = actual != null;
			if (tampered)
				tag.remove(key);
		} else if (actual == null || expected.getId() != actual.getId()) {
			tampered = true;
			copyValueInPlace(expected, tag, key);
		} else {
			tampered = !expected.equals(actual);
			if (tampered)
				copyValueInPlace(expected, tag, key);
		}
		return tampered;
	}

	/**
	 * Bytes are written back as booleans, so a stored byte of 5 would come back as 1; other types
	 * are copied unchanged.
	 */
	private static void copyValueInPlace(Tag value, CompoundTag target, String key) {
		switch (value.getId()) {
			case Tag.TAG_BYTE -> target.putBoolean(key, ((ByteTag) value).getAsByte() != 0);
			case Tag.TAG_INT -> target.putInt(key, ((IntTag) value).getAsInt());
			case Tag.TAG_LONG -> target.putLong(key, ((LongTag) value).getAsLong());
			case Tag.TAG_DOUBLE -> target.putDouble(key, ((DoubleTag) value).getAsDouble());
			case Tag.TAG_STRING -> target.putString(key, value.getAsString());
			case Tag.TAG_LIST -> {
				if (value instanceof ListTag list)
					target.put(key, list.copy());
			}
			default -> target.put(key, value.copy());
		}
	}

	private static boolean isTamedAccumulatorKey(String legacyKey) {
		return KEY_TAMED_MS.equals(legacyKey) || KEY_TAMED_LAST.equals(legacyKey) || KEY_TAMED_TIME.equals(legacyKey);
	}

	@SubscribeEvent
	public static void onServerTickVowVault(ServerTickEvent.Post event) {
		if (VOW_VAULT.isEmpty())
			return;
		MinecraftServer server = event.getServer();
		if (server == null)
			return;
		VOW_VAULT.keySet().removeIf(id -> findEntityById(server, id) == null);
	}

	// Keeps the 3x3 chunks around the maid force-loaded; keys pack chunk x in the high and z in the low 32 bits.
	private static void manageChunks(LivingEntity maid, ServerLevel level) {
		// Example: chunk (-2, -3) packs to (-2 << 32) | 0xFFFFFFFD; key >> 32 gives -2 back and
		// the int cast of the low bits gives -3.
		long cx = maid.chunkPosition().x;
		long cz = maid.chunkPosition().z;
		ChunkTrack track = CHUNK_TRACKS.computeIfAbsent(maid.getUUID(), u -> new ChunkTrack(level));
		// Moving to another level first releases every chunk forced in the old one.
		if (track.level != level) {
			releaseAll(track);
			track.level = level;
		}
		Set<Long> wanted = new HashSet<>();
		for (int dx = -1; dx <= 1; dx++)
			for (int dz = -1; dz <= 1; dz++) {
				long key = (cx + dx) << 32 | ((cz + dz) & 0xFFFFFFFFL);
				wanted.add(key);
				if (!track.forced.contains(key)) {
					level.setChunkForced((int) (cx + dx), (int) (cz + dz), true);
					track.forced.add(key);
				}
			}
		// Chunks she left are released in a second pass, so the forced set never changes while it
		// is being iterated.
		List<Long> stale = new ArrayList<>();
		for (long key : track.forced)
			if (!wanted.contains(key)) {
				level.setChunkForced((int) (key >> 32), (int) (key & 0xFFFFFFFFL), false);
				stale.add(key);
			}
		track.forced.removeAll(stale);
	}

	private static void releaseAll(ChunkTrack track) {
		if (track.level == null)
			return;
		for (long key : track.forced)
			track.level.setChunkForced((int) (key >> 32), (int) (key & 0xFFFFFFFFL), false);
		track.forced.clear();
	}

	/**
	 * Per-maid record of the level and the chunk keys forced there; level is updated when she
	 * changes level.
	 */
	private static final class ChunkTrack {
		ServerLevel level;

		final Set<Long> forced = new HashSet<>();

		ChunkTrack(ServerLevel level) {
			this.level = level;
		}
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (CHUNK_TRACKS.isEmpty())
			return;
		List<UUID> dead = new ArrayList<>();
		for (Map.Entry<UUID, ChunkTrack> entry : CHUNK_TRACKS.entrySet()) {
			Entity entity = entry.getValue().level.getEntity(entry.getKey());
			if (entity == null || entity.isRemoved()) {
				releaseAll(entry.getValue());
				dead.add(entry.getKey());
			}
		}
		for (UUID id : dead)
			CHUNK_TRACKS.remove(id);
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		CHUNK_TRACKS.clear();
	}

	/**
	 * Reads the maid's flag; dormant maids skip enforceTick.
	 */
	public static boolean isDormant(Entity maid) {
		return readBool(maid.getPersistentData(), KEY_DORMANT);
	}

	@SubscribeEvent
	public static void onOwnerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		LivingEntity maid = findBoundMaid(player);
		if (maid == null)
			return;
		CompoundTag data = player.getPersistentData();
		writeUuid(data, KEY_DORMANT_UUID, maid.getUUID());
		writeDouble(data, KEY_DORMANT_X, maid.getX());
		writeDouble(data, KEY_DORMANT_Z, maid.getZ());
		writeString(data, KEY_DORMANT_DIM, maid.level().dimension().location().toString());
		dormify(maid);
		broadcastVowLogout(player);
	}

	@SubscribeEvent
	public static void onOwnerLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		CompoundTag data = player.getPersistentData();
		UUID uuid = readUuid(data, KEY_DORMANT_UUID);
		if (uuid == null)
			return;
		double x = readDouble(data, KEY_DORMANT_X);
		double z = readDouble(data, KEY_DORMANT_Z);
		String dimension = readString(data, KEY_DORMANT_DIM);
		LivingEntity maid = loadDormantMaid(player, uuid, x, z, dimension);
		if (maid == null)
			return;
		removeVowKeys(data, KEY_DORMANT_UUID);
		removeVowKeys(data, KEY_DORMANT_X);
		removeVowKeys(data, KEY_DORMANT_Z);
		removeVowKeys(data, KEY_DORMANT_DIM);
		undormify(maid, player, true);
	}

	/**
	 * Lowest priority, so it runs after onOwnerLogin has handled the player. A loaded bound maid
	 * refreshes the flags and ledger token; a recorded maid now loaded but unbound clears the
	 * records; otherwise records are cleared only when shouldClearLostPlayerFlag finds no trace
	 * anywhere.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onOwnerLoginVowLedger(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		MinecraftServer server = player.getServer();
		if (server == null)
			return;
		EternalVowLedger ledger = EternalVowLedger.get(server);
		if (ledger == null)
			return;
		UUID playerId = player.getUUID();
		boolean playerFlagHasVow = readBool(player.getPersistentData(), KEY_HAS_VOW);
		LivingEntity bound = findBoundMaid(player);
		if (bound != null) {
			markOwnerVowed(player, bound.getUUID());
			ledger.adoptMaidToken(playerId, getBindingToken(bound));
			return;
		}
		if (!ledger.hasVow(playerId) && !playerFlagHasVow)
			return;
		UUID mirrored = vowedMaidId(player);
		if (mirrored != null) {
			Entity entity = findEntityById(server, mirrored);
			if (entity instanceof LivingEntity maid && !isBound(maid)) {
				clearVowRecords(player, ledger);
				return;
			}
		}
		if (!shouldClearLostPlayerFlag(server, player, ledger, playerFlagHasVow))
			return;
		LOGGER.warn(
				"[TLMP] 登录自愈：玩家 {} 的誓约登记（世界账本）在、玩家侧 {} 已丢失，且全服找不到任何属于他的誓约女仆痕迹（已加载实体·含令牌 / 主人侧休眠记录 / 随身魂符与胶片里的女仆数据 / 待复活登记，四处都为空）→ 清掉账本登记与玩家侧两个键，他可以重新缔结一次誓约",
				playerId, KEY_HAS_VOW);
		clearVowRecords(player, ledger);
	}

	private static boolean shouldClearLostPlayerFlag(MinecraftServer server, ServerPlayer player,
			EternalVowLedger ledger, boolean playerFlagHasVow) {
		// Clears only when the ledger still has the vow, the player flag is gone, no loaded bound
		// maid exists and anyTraceOfVowMaid finds nothing.
		if (!ledger.hasVow(player.getUUID()))
			return false;
		if (playerFlagHasVow)
			return false;
		if (findBoundMaidOf(server, player.getUUID(), null) != null)
			return false;
		return !anyTraceOfVowMaid(server, player, ledger);
	}

	public static boolean anyTraceOfVowMaid(MinecraftServer server, ServerPlayer player, EternalVowLedger ledger) {
		return anyTraceOfVowMaid(server, player, ledger, true);
	}

	/**
	 * Same search without the snapshot check, so an old snapshot alone does not count as a living
	 * maid.
	 */
	public static boolean vowMaidExistsWithoutSnapshot(MinecraftServer server, ServerPlayer player,
			EternalVowLedger ledger) {
		return anyTraceOfVowMaid(server, player, ledger, false);
	}

	public static boolean vowMaidExistsForClaim(MinecraftServer server, ServerPlayer owner, UUID ownerId,
			EternalVowLedger ledger) {
		if (server == null || ownerId == null)
			return false;
		return anyTraceOfVowMaid(server, owner, ownerId, ledger, false);
	}

	private static boolean anyTraceOfVowMaid(MinecraftServer server, ServerPlayer player, EternalVowLedger ledger,
			boolean includeSnapshot) {
		return player != null
				&& anyTraceOfVowMaid(server, player, player.getUUID(), ledger, includeSnapshot);
	}

	private static boolean anyTraceOfVowMaid(MinecraftServer server, ServerPlayer player, UUID playerId,
			EternalVowLedger ledger, boolean includeSnapshot) {
		if (playerId == null)
			return false;
		String ledgerToken = ledger == null ? null : ledger.maidTokenOf(playerId);
		for (ServerLevel level : server.getAllLevels()) {
			for (Entity entity : level.getAllEntities())
				if (entity instanceof LivingEntity maid) {
					if (!isBound(maid))
						continue;
					if (playerId.equals(PersonalityLogic.ownerUuid(maid)))
						return true;
					if (playerId.equals(parseUuid(readString(maid.getPersistentData(), KEY_OWNER))))
						return true;
					if (ledgerToken != null && !ledgerToken.isEmpty()
							&& ledgerToken.equals(readString(maid.getPersistentData(), KEY_BINDING_TOKEN)))
						return true;
				}
		}
		if (player != null && readUuid(player.getPersistentData(), KEY_DORMANT_UUID) != null)
			return true;
		for (ServerPlayer carrier : server.getPlayerList().getPlayers()) {
			if (TouhouLittleMaidPersonality.carriesStoredVowMaid(carrier, playerId))
				return true;
			if (TouhouLittleMaidPersonality.carriesStoredVowMaidInBattleDevice(carrier, playerId))
				return true;
		}
		RevivalPersonalityData revivals = server.overworld() == null ? null : RevivalPersonalityData.get(server.overworld());
		if (revivals != null && revivals.hasVowRegisteredFor(playerId))
			return true;
		EternalVowExistence.ContainmentScan containment = EternalVowExistence.containmentScan(server, playerId, ledgerToken);
		if (containment == EternalVowExistence.ContainmentScan.FOUND
				|| containment == EternalVowExistence.ContainmentScan.INCONCLUSIVE)
			return true;
		if (!includeSnapshot)
			return false;
		for (EternalVowSnapshot.SnapshotInfo info : EternalVowSnapshot.infosOfOwner(server, playerId))
			if (info.hasData())
				return true;
		return false;
	}

	/**
	 * True only for a stored segment with the bound flag whose recorded owner equals the given
	 * player.
	 */
	public static boolean storedVowBelongsTo(CompoundTag vowData, UUID playerId) {
		if (vowData == null || playerId == null)
			return false;
		if (!readBool(vowData, KEY_BOUND))
			return false;
		return playerId.equals(parseUuid(readString(vowData, KEY_OWNER)));
	}

	/**
	 * Player keys are removed in every case; the result says only whether the ledger held an
	 * entry.
	 */
	public static boolean clearVowRecords(ServerPlayer player, EternalVowLedger ledger) {
		if (player == null)
			return false;
		boolean cleared = false;
		if (ledger != null && ledger.hasVow(player.getUUID())) {
			ledger.clearVow(player.getUUID());
			cleared = true;
		}
		CompoundTag data = player.getPersistentData();
		removeVowKeys(data, KEY_HAS_VOW);
		removeVowKeys(data, KEY_MAID);
		return cleared;
	}

	public static LivingEntity locatedVowMaid(ServerPlayer player) {
		return player == null ? null : findBoundMaid(player);
	}

	public static boolean clearVowRegistry(ServerPlayer player) {
		if (player == null)
			return false;
		MinecraftServer server = player.getServer();
		return clearVowRecords(player, server == null ? null : EternalVowLedger.get(server));
	}

	private static Entity findEntityById(MinecraftServer server, UUID id) {
		// Returns the first level's match; null when no level holds the UUID.
		for (ServerLevel level : server.getAllLevels()) {
			Entity entity = level.getEntity(id);
			if (entity != null)
				return entity;
		}
		return null;
	}

	// Hides and freezes the maid while her owner is offline.
	private static void dormify(LivingEntity maid) {
		// Also releases her forced chunks, so her chunk may unload while the owner is away.
		if (maid.isSleeping())
			maid.stopSleeping();
		maid.setPose(Pose.STANDING);
		writeBool(maid.getPersistentData(), KEY_DORMANT, true);
		if (maid instanceof Mob mob) {
			mob.setTarget(null);
			mob.setNoAi(true);
		}
		maid.ejectPassengers();
		maid.setInvisible(true);
		maid.setInvulnerable(true);
		maid.setSilent(true);
		maid.setNoGravity(true);
		maid.noPhysics = true;
		ChunkTrack track = CHUNK_TRACKS.remove(maid.getUUID());
		if (track != null)
			releaseAll(track);
	}

	/**
	 * Clears the dormant flag first so enforceTick resumes, then moves her to the owner, across
	 * levels when they differ. The tick path calls this without a message; login calls it with the
	 * welcome message.
	 */
	private static void undormify(LivingEntity maid, ServerPlayer player, boolean announce) {
		writeBool(maid.getPersistentData(), KEY_DORMANT, false);
		if (maid instanceof Mob mob) {
			mob.setNoAi(false);
			mob.setTarget(null);
		}
		maid.setInvisible(false);
		maid.setInvulnerable(false);
		maid.setSilent(false);
		maid.setNoGravity(false);
		maid.noPhysics = false;
		if (player.level() instanceof ServerLevel target && maid.level() != target)
			maid.teleportTo(target, player.getX(), player.getY(), player.getZ(), Set.of(), player.getYRot(),
					player.getXRot());
		else
			maid.teleportTo(player.getX(), player.getY(), player.getZ());
		if (announce)
			player.sendSystemMessage(Component.translatable("message.touhou_little_maid_personality.welcome_back_master", maid.getName()));
	}

	private static LivingEntity findBoundMaid(ServerPlayer player) {
		return findBoundMaidOf(player.getServer(), player.getUUID(), null);
	}

	/**
	 * Scans every loaded entity in every level and returns the first bound one whose tame owner
	 * matches; exclude lets a caller skip the maid being checked.
	 */
	private static LivingEntity findBoundMaidOf(MinecraftServer server, UUID ownerId, Entity exclude) {
		if (server == null || ownerId == null)
			return null;
		for (ServerLevel level : server.getAllLevels()) {
			for (Entity entity : level.getAllEntities())
				if (entity != exclude && entity instanceof LivingEntity maid) {
					if (isBound(maid) && ownerId.equals(PersonalityLogic.ownerUuid(maid)))
						return maid;
				}
		}
		return null;
	}

	/**
	 * True for a bound maid whose owner, given or effective, already has another vow maid or a
	 * different ledger token.
	 */
	public static boolean wouldBreakSingleVowSlot(Entity maid, UUID owner) {
		if (maid == null || maid.level().isClientSide())
			return false;
		if (!TouhouLittleMaidPersonality.isMaid(maid))
			return false;
		if (!isBound(maid))
			return false;
		UUID ownerId = owner != null ? owner : effectiveOwnerOf(maid);
		if (ownerId == null)
			return false;
		return hasVowSlotConflict(maid, ownerId);
	}

	public static UUID effectiveOwnerOf(Entity maid) {
		// Falls back to the recorded vow owner when she has no tame owner.
		UUID current = PersonalityLogic.ownerUuid(maid);
		if (current != null)
			return current;
		return parseUuid(readString(maid.getPersistentData(), KEY_OWNER));
	}

	private static boolean hasVowSlotConflict(Entity maid, UUID ownerId) {
		// Differs from vowSlotHeldByAnother: the owner may be the recorded one, and a maid
		// carrying the ledger's registered token is not counted as the other maid.
		MinecraftServer server = maid.level().getServer();
		if (server == null)
			return false;
		String myToken = bindingTokenOf(maid.getPersistentData());
		Set<String> excluded = exclusionSetFor(server, ownerId);
		EternalVowLedger ledger = EternalVowLedger.get(server);
		if (ledger != null) {
			String occupied = ledger.maidTokenOf(ownerId);
			if (occupied != null && !occupied.isEmpty() && !myToken.isEmpty() && !occupied.equals(myToken))
				return true;
		}
		return findOtherBoundMaidOf(server, ownerId, maid, excluded) != null;
	}

	private static Set<String> exclusionSetFor(MinecraftServer server, UUID ownerId) {
		// A one-element set with the ledger's registered token, or an empty set when none is
		// recorded.
		if (server == null || ownerId == null)
			return Collections.emptySet();
		EternalVowLedger ledger = EternalVowLedger.get(server);
		String recorded = ledger == null ? null : ledger.maidTokenOf(ownerId);
		if (recorded != null && !recorded.isEmpty())
			return Collections.singleton(recorded);
		return Collections.emptySet();
	}

	private static LivingEntity findOtherBoundMaidOf(MinecraftServer server, UUID ownerId, Entity exclude,
			Set<String> excludedTokens) {
		if (server == null || ownerId == null)
			return null;
		for (ServerLevel level : server.getAllLevels()) {
			for (Entity entity : level.getAllEntities()) {
				if (entity == exclude || !(entity instanceof LivingEntity maid) || !isBound(maid))
					continue;
				String token = bindingTokenOf(maid.getPersistentData());
				if (!token.isEmpty() && excludedTokens != null && excludedTokens.contains(token))
					continue;
				if (ownerId.equals(effectiveOwnerOf(maid)))
					return maid;
			}
		}
		return null;
	}

	/**
	 * Logs the tokens first, since they vanish once her vow keys are removed. She loses her owner
	 * and tame state, then is discarded, and only an online owner sees the notice.
	 */
	public static boolean discardConflictingMaid(LivingEntity maid) {
		if (maid == null || maid.level().isClientSide())
			return false;
		if (!wouldBreakSingleVowSlot(maid, null))
			return false;
		UUID ownerId = effectiveOwnerOf(maid);
		MinecraftServer server = maid.level().getServer();
		LivingEntity earlier = findOtherBoundMaidOf(server, ownerId, maid,
				exclusionSetFor(server, ownerId));
		if (earlier == null)
			return false;
		if (ownerId == null)
			ownerId = effectiveOwnerOf(earlier);
		ServerPlayer noticeTarget = ownerId == null || server == null ? null
				: server.getPlayerList().getPlayer(ownerId);
		LOGGER.warn(
				"[TLMP] 誓约名额冲突：已入世的女仆 {}（令牌 {}）被彻底清除 —— 主人 {} 名下的誓约名额已由先来的女仆 {}（令牌 {}）占走",
				maid.getUUID(), rawBindingTokenOf(maid), ownerId, earlier.getUUID(), rawBindingTokenOf(earlier));
		if (maid instanceof TamableAnimal tamable) {
			tamable.setOwnerUUID(null);
			tamable.setTame(false, true);
		}
		for (String key : new ArrayList<>(maid.getPersistentData().getAllKeys()))
			if (EternalVow.isVowKey(key))
				TlmpTags.remove(maid.getPersistentData(), key);
		maid.discard();
		notifyOwnerOnly(noticeTarget, Component.translatable(NOTICE_JOIN_REMOVED).withStyle(ChatFormatting.LIGHT_PURPLE));
		return true;
	}

	/**
	 * REGISTERED means her token is the ledger's, NOT_REGISTERED means another holder is proven,
	 * and UNKNOWN means nothing can be decided.
	 */
	public enum VowIdentity { REGISTERED, NOT_REGISTERED, UNKNOWN }

	public static VowIdentity vowIdentityRank(Entity maid, UUID ownerId, EternalVowLedger ledger) {
		if (maid == null || ownerId == null || maid.level().isClientSide())
			return VowIdentity.UNKNOWN;
		MinecraftServer server = maid.level().getServer();
		if (server == null)
			return VowIdentity.UNKNOWN;
		if (ledger == null)
			return VowIdentity.UNKNOWN;
		// With no ledger token, or an empty one on either side, the dossier table decides; equal
		// tokens mean REGISTERED; different tokens go to ledgerOccupiedVerdict.
		String registered = ledger.maidTokenOf(ownerId);
		String herToken = bindingTokenOf(maid.getPersistentData());
		if (registered == null)
			return dossierIdentityVerdict(server, maid, ownerId);
		if (registered.isEmpty() || herToken.isEmpty())
			return dossierIdentityVerdict(server, maid, ownerId);
		if (registered.equals(herToken))
			return VowIdentity.REGISTERED;
		return ledgerOccupiedVerdict(server, ownerId, registered, maid);
	}

	private static VowIdentity ledgerOccupiedVerdict(MinecraftServer server, UUID ownerId, String registered,
			Entity maid) {
		for (ServerLevel level : server.getAllLevels()) {
			for (Entity entity : level.getAllEntities())
				if (entity != maid && EternalVow.isBound(entity)
						&& registered.equals(EternalVow.bindingTokenOf(entity.getPersistentData())))
					return VowIdentity.NOT_REGISTERED;
		}
		for (String dossierId : EternalVowDossier.dossierIdsOf(server, ownerId)) {
			EternalVowSnapshot.SnapshotInfo info = EternalVowSnapshot.infoOf(server, dossierId);
			if (info == null || !registered.equals(info.token()))
				continue;
			UUID recorded = EternalVowDossier.lookupEntityUuid(server, dossierId);
			if (recorded == null)
				recorded = info.entityUuid();
			if (recorded != null && findEntityById(server, recorded) != null)
				return VowIdentity.NOT_REGISTERED;
		}
		return VowIdentity.UNKNOWN;
	}

	private static VowIdentity dossierIdentityVerdict(MinecraftServer server, Entity maid, UUID ownerId) {
		// Either dossier id, the one on the entity or the one found by her UUID, recorded under a
		// different owner makes her NOT_REGISTERED.
		String onEntity = EternalVowDossier.peekDossierId(maid);
		if (foreignDossierOwner(server, onEntity, ownerId))
			return VowIdentity.NOT_REGISTERED;
		String byUuid = EternalVowDossier.lookupDossierId(server, maid.getUUID());
		if (byUuid != null && !byUuid.equals(onEntity) && foreignDossierOwner(server, byUuid, ownerId))
			return VowIdentity.NOT_REGISTERED;
		return VowIdentity.UNKNOWN;
	}

	private static boolean foreignDossierOwner(MinecraftServer server, String dossierId, UUID ownerId) {
		if (dossierId == null || dossierId.isEmpty() || !EternalVowDossier.hasEntry(server, dossierId))
			return false;
		UUID recorded = EternalVowDossier.ownerOf(server, dossierId);
		return recorded != null && !recorded.equals(ownerId);
	}

	public static boolean isUnregisteredBoundMaid(Entity maid) {
		// Requires a slot conflict. When her own rank is UNKNOWN, she is judged unregistered only
		// if another conflicting maid exists and that maid is not REGISTERED either.
		if (maid == null || maid.level().isClientSide())
			return false;
		if (!TouhouLittleMaidPersonality.isMaid(maid))
			return false;
		if (!isBound(maid))
			return false;
		UUID ownerId = effectiveOwnerOf(maid);
		if (ownerId == null)
			return false;
		MinecraftServer server = maid.level().getServer();
		if (server == null)
			return false;
		if (!hasVowSlotConflict(maid, ownerId))
			return false;
		EternalVowLedger ledger = EternalVowLedger.get(server);
		if (ledger == null)
			return false;
		VowIdentity identity = vowIdentityRank(maid, ownerId, ledger);
		if (identity == VowIdentity.REGISTERED)
			return false;
		if (identity == VowIdentity.UNKNOWN) {
			LivingEntity other = findOtherBoundMaidOf(server, ownerId, maid, exclusionSetFor(server, ownerId));
			if (other == null)
				return false;
			return vowIdentityRank(other, ownerId, ledger) != VowIdentity.REGISTERED;
		}
		return true;
	}

	/**
	 * Unlike discardConflictingMaid this keeps her vow keys, marking the discard as an intentional
	 * store before removing her.
	 */
	public static boolean discardUnregisteredMaid(LivingEntity maid) {
		if (maid == null || maid.level().isClientSide())
			return false;
		if (!isUnregisteredBoundMaid(maid))
			return false;
		UUID ownerId = effectiveOwnerOf(maid);
		MinecraftServer server = maid.level().getServer();
		String herToken = rawBindingTokenOf(maid);
		String herDossier = EternalVowDossier.peekDossierId(maid);
		String registeredToken = server == null ? null : registeredTokenOf(server, ownerId);
		LOGGER.warn(
				"[TLMP] 誓约名额收口：多余的誓约女仆 {}（档案 {}，令牌 {}）被自清除 —— 玩家 {} 名下登记在册的是另一只（账本令牌 {}，档案 {}），她的身份信息与登记对不上（判据：账本令牌 ≠ 她的令牌，且登记那只仍确定地在世上）",
				maid.getUUID(), herDossier.isEmpty() ? "无" : herDossier, herToken.isEmpty() ? "无" : herToken, ownerId,
				registeredToken == null || registeredToken.isEmpty() ? "无（旧存档）" : registeredToken,
				registeredDossierOf(server, ownerId, registeredToken));
		EternalVowGuard.markIntentionalStore(maid);
		maid.discard();
		return true;
	}

	private static String registeredTokenOf(MinecraftServer server, UUID ownerId) {
		if (server == null || ownerId == null)
			return null;
		EternalVowLedger ledger = EternalVowLedger.get(server);
		return ledger == null ? null : ledger.maidTokenOf(ownerId);
	}

	/**
	 * Finds the dossier whose snapshot holds the registered token, for the log line; otherwise
	 * returns the same fallback text the log uses.
	 */
	private static String registeredDossierOf(MinecraftServer server, UUID ownerId, String registeredToken) {
		if (server == null || ownerId == null || registeredToken == null || registeredToken.isEmpty())
			return "无";
		for (String dossierId : EternalVowDossier.dossierIdsOf(server, ownerId)) {
			EternalVowSnapshot.SnapshotInfo info = EternalVowSnapshot.infoOf(server, dossierId);
			if (info != null && registeredToken.equals(info.token()))
				return dossierId;
		}
		return "无";
	}

	/**
	 * Shown in the action bar of the owner alone.
	 */
	public static void notifyOwnerOnly(ServerPlayer owner, Component message) {
		if (owner == null || message == null)
			return;
		owner.displayClientMessage(message, true);
	}

	public static ServerPlayer ownerForNotice(Entity maid) {
		if (maid == null)
			return null;
		UUID ownerId = effectiveOwnerOf(maid);
		if (ownerId == null)
			return null;
		MinecraftServer server = maid.level().getServer();
		return server == null ? null : server.getPlayerList().getPlayer(ownerId);
	}

	private static String rawBindingTokenOf(Entity maid) {
		return maid == null ? "" : bindingTokenOf(maid.getPersistentData());
	}

	private static LivingEntity loadDormantMaid(ServerPlayer player, UUID uuid, double x, double z, String dimension) {
		// Loads the chunk at the saved position in the saved dimension so the entity can be looked
		// up; for example x = -0.5 floors to -1, giving chunk -1. It then falls back to every
		// level.
		MinecraftServer server = player.getServer();
		if (server == null)
			return null;
		ResourceLocation dimensionId = ResourceLocation.tryParse(dimension);
		if (dimensionId != null) {
			ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, dimensionId));
			if (level != null) {
				level.getChunk((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
				Entity found = level.getEntity(uuid);
				if (found instanceof LivingEntity maid)
					return maid;
			}
		}
		for (ServerLevel level : server.getAllLevels()) {
			Entity found = level.getEntity(uuid);
			if (found instanceof LivingEntity maid)
				return maid;
		}
		return null;
	}

	/**
	 * Other players within the 5 by 5 chunk square around the owner, in his level, get the notice.
	 */
	private static void broadcastVowLogout(ServerPlayer player) {
		if (!(player.level() instanceof ServerLevel level))
			return;
		ChunkPos center = player.chunkPosition();
		Component message = Component.translatable("message.touhou_little_maid_personality.logged_out_with_maid", player.getName());
		for (ServerPlayer other : level.players()) {
			if (other == player)
				continue;
			ChunkPos pos = other.chunkPosition();
			if (Math.abs(pos.x - center.x) <= LOGOUT_BROADCAST_CHUNK_RADIUS
					&& Math.abs(pos.z - center.z) <= LOGOUT_BROADCAST_CHUNK_RADIUS)
				other.sendSystemMessage(message);
		}
	}

	@SubscribeEvent
	public static void onPlayerHurt(LivingDamageEvent.Pre event) {
		if (event.getEntity().level().isClientSide())
			return;
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		if (!(event.getContainer().getSource().getEntity() instanceof LivingEntity attacker) || attacker == player)
			return;
		Level level = player.level();
		long now = level.getGameTime();
		long last = readLong(player.getPersistentData(), KEY_RETALIATE_COOLDOWN);
		if (now - last < 100L)
			return;
		writeLong(player.getPersistentData(), KEY_RETALIATE_COOLDOWN, now);
		AABB area = new AABB(player.blockPosition()).inflate(64.0D);
		boolean acted = false;
		for (LivingEntity maid : level.getEntitiesOfClass(LivingEntity.class, area,
				m -> isBound(m) && player.getUUID().equals(PersonalityLogic.ownerUuid(m)))) {
			PersonalityLogic.makeMaidHostile(maid, attacker);
			acted = true;
		}
		if (acted)
			player.displayClientMessage(Component.translatable("message.touhou_little_maid_personality.eternal_vow.retaliate").withStyle(ChatFormatting.DARK_PURPLE), false);
	}

	@SubscribeEvent
	public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity().level().isClientSide())
			return;
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		teleportMyMaidsTo(player);
	}

	@SubscribeEvent
	public static void onMaidJoinAfterTeleport(EntityJoinLevelEvent event) {
		if (event.loadedFromDisk())
			return;
		if (event.getLevel().isClientSide())
			return;
		if (!(event.getEntity() instanceof LivingEntity maid))
			return;
		if (!TouhouLittleMaidPersonality.isMaid(maid))
			return;
		if (!isBound(maid))
			return;
		UUID stored = parseUuid(readString(maid.getPersistentData(), KEY_OWNER));
		if (stored == null)
			return;
		if (!(maid instanceof TamableAnimal tamable))
			return;
		UUID current = tamable.getOwnerUUID();
		if (current != null && current.equals(stored))
			return;
		restoreOwnerAndCombat(maid, stored);
	}

	private static void followDimensionChange(LivingEntity maid) {
		// Different levels move her to the owner at once. In the same level, beyond 30 blocks she
		// first tries her own teleport; if that fails and she is trapped, she breaks free and
		// tries once more.
		UUID owner = PersonalityLogic.ownerUuid(maid);
		if (owner == null)
			return;
		Player player = serverPlayer(maid, owner);
		if (player == null || player.isRemoved())
			return;
		if (player.level() != maid.level()) {
			if (player.level() instanceof ServerLevel target)
				maid.teleportTo(target, player.getX(), player.getY(), player.getZ(), Set.of(), player.getYRot(),
						player.getXRot());
			return;
		}
		if (maid.distanceToSqr(player) <= 30.0D * 30.0D)
			return;
		if (tryTeleportToOwner(maid, player))
			return;
		if (!isActuallyTrapped(maid))
			return;
		if (!breakFreeFromTrap(maid))
			return;
		tryTeleportToOwner(maid, player);
	}

	private static boolean isActuallyTrapped(LivingEntity maid) {
		// Trapped means riding something, or standing inside a solid, non-air block.
		Entity vehicle = maid.getVehicle();
		if (vehicle != null && vehicle != maid)
			return true;
		if (!(maid.level() instanceof ServerLevel level))
			return false;
		BlockState here = level.getBlockState(maid.blockPosition());
		return !here.isAir() && here.isSolid();
	}

	private static boolean tryTeleportToOwner(LivingEntity maid, Player player) {
		// Calls a teleportToOwner(LivingEntity) method found by reflection; a missing method, an
		// error or a non-Boolean result counts as failure.
		for (Method method : allMethods(maid.getClass())) {
			if (!method.getName().equals("teleportToOwner") || method.getParameterCount() != 1
					|| method.getParameterTypes()[0] != LivingEntity.class)
				continue;
			Object result = invokeForResult(maid, method, player);
			return result instanceof Boolean b && b;
		}
		return false;
	}

	private static boolean breakFreeFromTrap(LivingEntity maid) {
		// At most one action per 20 ticks. A vehicle is hit first; otherwise the first breakable
		// block is broken, dropping items, if canMaidBreak allows it. Returns whether anything was
		// done.
		if (!(maid.level() instanceof ServerLevel level))
			return false;
		long now = level.getGameTime();
		long last = readLong(maid.getPersistentData(), KEY_BREAK_FREE);
		if (last != 0L && now - last < BREAK_FREE_COOLDOWN_TICKS)
			return false;
		Entity vehicle = maid.getVehicle();
		if (vehicle != null && vehicle != maid) {
			breakVehicleEntity(maid, vehicle);
			writeLong(maid.getPersistentData(), KEY_BREAK_FREE, now);
			return true;
		}
		BlockPos target = findTrappingBlock(maid, level);
		if (target != null) {
			if (!PersonalityLogic.canMaidBreak(level, target))
				return false;
			level.destroyBlock(target, true);
			writeLong(maid.getPersistentData(), KEY_BREAK_FREE, now);
			return true;
		}
		return false;
	}

	private static void breakVehicleEntity(LivingEntity maid, Entity vehicle) {
		if (vehicle.level().isClientSide())
			return;
		// 1000 damage credited to the maid as a mob attack.
		vehicle.hurt(maid.damageSources().mobAttack(maid), 1000.0F);
	}

	private static BlockPos findTrappingBlock(LivingEntity maid, ServerLevel level) {
		// Checks her own block first, then the six neighbours in Direction order.
		BlockPos base = maid.blockPosition();
		List<BlockPos> candidates = new ArrayList<>();
		candidates.add(base);
		for (Direction direction : Direction.values())
			candidates.add(base.relative(direction));
		for (BlockPos pos : candidates) {
			BlockState state = level.getBlockState(pos);
			if (isBreakableBlock(state, level, pos))
				return pos;
		}
		return null;
	}

	private static boolean isBreakableBlock(BlockState state, Level level, BlockPos pos) {
		// Air, fluids, bedrock and barriers are refused, as is any block whose destroy speed is
		// negative or above 50.
		if (state.isAir())
			return false;
		if (!state.getFluidState().isEmpty())
			return false;
		if (state.is(Blocks.BEDROCK) || state.is(Blocks.BARRIER))
			return false;
		float hardness = state.getDestroySpeed(level, pos);
		return hardness >= 0.0F && hardness <= MAX_BREAK_HARDNESS;
	}

	/**
	 * Scans every loaded entity in every level, moving only bound maids he owns that are in
	 * another level.
	 */
	private static void teleportMyMaidsTo(ServerPlayer player) {
		if (!(player.level() instanceof ServerLevel target))
			return;
		MinecraftServer server = target.getServer();
		if (server == null)
			return;
		for (ServerLevel level : server.getAllLevels()) {
			for (Entity entity : level.getAllEntities())
				if (entity instanceof LivingEntity maid) {
					if (isBound(maid) && player.getUUID().equals(PersonalityLogic.ownerUuid(maid)) && maid.level() != target)
						maid.teleportTo(target, player.getX(), player.getY(), player.getZ(), Set.of(), player.getYRot(), player.getXRot());
				}
		}
	}

	/**
	 * Picks the nearest bound maid he owns within 8 blocks; it fails silently if no hand holds an
	 * empty slab.
	 */
	public static boolean recallVowMaidsIntoSlab(ServerPlayer player) {
		if (player == null || player.level().isClientSide())
			return false;
		LivingEntity maid = nearestBoundMaid(player, 8.0D);
		if (maid == null) {
			player.displayClientMessage(Component.translatable("message.touhou_little_maid_personality.eternal_vow.no_maid_to_recall").withStyle(ChatFormatting.GRAY), false);
			return false;
		}
		if (!storeMaidIntoSlab(player, handHoldingEmptySoulSlab(player), maid))
			return false;
		player.displayClientMessage(Component.translatable("message.touhou_little_maid_personality.eternal_vow.recalled").withStyle(ChatFormatting.LIGHT_PURPLE), false);
		return true;
	}

	public static boolean storeMaidIntoSlab(ServerPlayer player, InteractionHand hand, LivingEntity maid) {
		// Saves her full entity data, freezes her stats into it and puts the filled slab in the
		// same hand. Marking the store and the storage lock come before discard so her removal is
		// seen as intentional.
		if (player == null || maid == null || player.level().isClientSide() || maid.level().isClientSide())
			return false;
		if (maid.isRemoved())
			return false;
		ItemStack held = hand == null ? ItemStack.EMPTY : player.getItemInHand(hand);
		if (!isEmptySoulSlab(held))
			return false;
		Item hasMaid = smartSlabItem("smart_slab_has_maid");
		if (hasMaid == null)
			return false;
		ItemStack collected = new ItemStack(hasMaid);
		CompoundTag maidInfo = new CompoundTag();
		maid.saveWithoutId(maidInfo);
		MaidStatsStore.freezeIntoStoredData(maidInfo, maid);
		collected.set(InitDataComponent.MAID_INFO, CustomData.of(maidInfo));
		player.setItemInHand(hand, collected);
		EternalVowGuard.markIntentionalStore(maid);
		VowStorageLock.onStored(maid);
		maid.discard();
		return true;
	}

	/**
	 * Main hand is checked before the off hand; null when neither holds an empty slab.
	 */
	public static InteractionHand handHoldingEmptySoulSlab(ServerPlayer player) {
		if (player == null)
			return null;
		if (isEmptySoulSlab(player.getMainHandItem()))
			return InteractionHand.MAIN_HAND;
		if (isEmptySoulSlab(player.getOffhandItem()))
			return InteractionHand.OFF_HAND;
		return null;
	}

	private static boolean isEmptySoulSlab(ItemStack stack) {
		return stack != null && !stack.isEmpty() && stack.getItem() == smartSlabItem("smart_slab_empty");
	}

	/**
	 * Looks the item up by id in the maid mod's namespace; the empty-slab check compares the item
	 * by identity.
	 */
	private static Item smartSlabItem(String path) {
		return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("touhou_little_maid", path));
	}

	/**
	 * Nearest by squared distance among bound maids within the box that MaidIdentity reports as
	 * his.
	 */
	private static LivingEntity nearestBoundMaid(ServerPlayer player, double radius) {
		return player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(radius),
				m -> isBound(m) && MaidIdentity.isOwner(m, player)).stream()
				.min(Comparator.comparingDouble(m -> m.distanceToSqr(player))).orElse(null);
	}

	@SubscribeEvent
	public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
		// Cancelled interactions report FAIL.
		if (classifyEntityInteract(event.getEntity(), event.getTarget()) == INTERACT_ALLOW)
			return;
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.FAIL);
	}

	@SubscribeEvent
	public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
		// Only the tame block sends an explanation to the player.
		int decision = classifyEntityInteract(event.getEntity(), event.getTarget());
		if (decision == INTERACT_ALLOW)
			return;
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.FAIL);
		if (decision == INTERACT_BLOCK_TAME && event.getEntity() instanceof ServerPlayer serverPlayer)
			serverPlayer.displayClientMessage(Component.translatable("message.touhou_little_maid_personality.eternal_vow.no_new_maid").withStyle(ChatFormatting.DARK_PURPLE), false);
	}

	private static int classifyEntityInteract(Player player, Entity target) {
		// A bound target answers only its owner of record. Otherwise, with the config option on, a
		// player holding a vow may not interact with an ownerless maid, which blocks taming a
		// second one.
		if (player == null || target == null || player.level().isClientSide())
			return INTERACT_ALLOW;
		if (isBound(target)) {
			UUID owner = parseUuid(readString(target.getPersistentData(), KEY_OWNER));
			if (MaidIdentity.isOwnerOfRecord(owner, player))
				return INTERACT_ALLOW;
			return INTERACT_BLOCK_FOREIGN;
		}
		if (!PersonalityConfig.VOW_BLOCK_NEW_MAID_TAME.get())
			return INTERACT_ALLOW;
		if (!readBool(player.getPersistentData(), KEY_HAS_VOW))
			return INTERACT_ALLOW;
		if (target instanceof LivingEntity maid && TouhouLittleMaidPersonality.isMaid(maid))
			return (PersonalityLogic.ownerUuid(maid) == null) ? INTERACT_BLOCK_TAME : INTERACT_ALLOW;
		return INTERACT_ALLOW;
	}

	/**
	 * Lowest priority; when her tame owner has drifted from the recorded one, the owner is
	 * restored and this interaction is cancelled.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onInteractMaid(InteractMaidEvent event) {
		EntityMaid maid = event.getMaid();
		if (maid == null || maid.level().isClientSide() || !isBound(maid))
			return;
		UUID stored = parseUuid(readString(maid.getPersistentData(), KEY_OWNER));
		if (stored == null)
			return;
		UUID current = maid.getOwnerUUID();
		if (stored.equals(current))
			return;
		restoreOwnerAndCombat(maid, stored);
		event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onInteractMaidStoredByPreceding(InteractMaidEvent event) {
		if (event == null)
			return;
		EntityMaid maid = event.getMaid();
		if (maid == null || maid.level().isClientSide())
			return;
		if (!isBound(maid))
			return;
		if (!maid.isRemoved())
			return;
		Player player = event.getPlayer();
		UUID ownerId = player == null ? null : player.getUUID();
		if (ownerId == null)
			return;
		if (!TouhouLittleMaidPersonality.storedMaidVowBelongsTo(event.getStack(), ownerId))
			return;
		EternalVowGuard.markIntentionalStore(maid);
		VowStorageLock.onStored(maid);
		LOGGER.info(
				"[TLMP] 前置收纳（右击）已把誓约女仆 {}（档案 {}）收进物品，补标记抑制回填",
				maid.getUUID(), EternalVowDossier.getDossierId(maid));
	}

	@SubscribeEvent
	public static void onMaidTransformToItem(MaidAndItemTransformEvent.ToItem event) {
		if (event == null)
			return;
		EntityMaid maid = event.getMaid();
		if (maid == null || maid.level().isClientSide())
			return;
		if (!isBound(maid))
			return;
		UUID ownerId = PersonalityLogic.ownerUuid(maid);
		if (ownerId == null)
			return;
		if (!TouhouLittleMaidPersonality.storedMaidDataVowBelongsTo(event.getData(), ownerId))
			return;
		EternalVowGuard.markIntentionalStore(maid);
		LOGGER.info(
				"[TLMP] 前置收纳（数据转物品）已把誓约女仆 {}（档案 {}）的完整数据交给物品，补标记抑制回填",
				maid.getUUID(), EternalVowDossier.getDossierId(maid));
	}

	private static void restoreOwnerAndCombat(LivingEntity maid, UUID owner) {
		// Re-tames her to the given owner, refreshes her brain and switches home mode off.
		if (maid instanceof TamableAnimal tamable) {
			tamable.setOwnerUUID(owner);
			tamable.setTame(true, true);
		}
		refreshMaidCombat(maid);
		forceFollow(maid);
	}

	private static void refreshMaidCombat(Entity maid) {
		// Calls a refreshBrain(ServerLevel) method found by reflection; nothing happens if it is
		// missing.
		if (!(maid.level() instanceof ServerLevel level))
			return;
		for (Method method : allMethods(maid.getClass())) {
			if (method.getName().equals("refreshBrain") && method.getParameterCount() == 1
					&& method.getParameterTypes()[0] == ServerLevel.class) {
				invoke(maid, method, level);
				return;
			}
		}
	}

	private static boolean hasPlayerKilled(Player player, LivingEntity maid) {
		ListTag list = readStringList(player.getPersistentData(), KEY_KILLED);
		String id = maid.getUUID().toString();
		for (int i = 0; i < list.size(); i++)
			if (id.equals(list.getString(i)))
				return true;
		return false;
	}

	/**
	 * Adds her UUID once; a repeat kill leaves the list unchanged.
	 */
	private static void recordPlayerKill(ServerPlayer player, LivingEntity maid) {
		CompoundTag tag = player.getPersistentData();
		ListTag list = readStringList(tag, KEY_KILLED);
		String id = maid.getUUID().toString();
		for (int i = 0; i < list.size(); i++)
			if (id.equals(list.getString(i)))
				return;
		list.add(StringTag.valueOf(id));
		writeStringList(tag, KEY_KILLED, list);
	}

	@SubscribeEvent
	public static void onMaidDied(LivingDeathEvent event) {
		if (event.getEntity().level().isClientSide())
			return;
		if (!TouhouLittleMaidPersonality.isMaid(event.getEntity()))
			return;
		if (event.getSource().getEntity() instanceof ServerPlayer player)
			recordPlayerKill(player, event.getEntity());
	}

	// Gives a joining maid back the entity UUID recorded in her dossier, unless another entity already holds it.
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onMaidJoinLevelUuidLock(EntityJoinLevelEvent event) {
		// Only acts with the config option on and a dossier id present. A new dossier records her
		// UUID; a matching UUID only logs a live duplicate; a different one is reclaimed unless
		// another entity in some level holds it, in which case the table follows her current UUID.
		if (event.getLevel().isClientSide())
			return;
		if (!PersonalityConfig.VOW_LOCK_UUID.get())
			return;
		Entity entity = event.getEntity();
		if (!TouhouLittleMaidPersonality.isMaid(entity))
			return;
		String dossierId = EternalVowDossier.getDossierId(entity);
		if (dossierId.isEmpty())
			return;
		MinecraftServer server = event.getLevel().getServer();
		if (server == null)
			return;
		UUID owner = PersonalityLogic.ownerUuid(entity);
		String name = entity.getName().getString();
		UUID recorded = EternalVowDossier.lookupEntityUuid(server, dossierId);
		if (recorded == null) {
			EternalVowDossier.record(server, dossierId, owner, entity.getUUID(), name);
			return;
		}
		if (recorded.equals(entity.getUUID())) {
			Entity occupant = findLiveOccupant(server, recorded, entity);
			if (occupant != null) {
				EternalVowDossier.record(server, dossierId, owner, entity.getUUID(), name);
				LOGGER.warn(
						"[TLMP] 誓约锁定 UUID 冲突：档案 {} 记的实体 UUID {} 已被另一只**存活**实体 {}（{}，维度 {}）占用，而本次入世的女仆（{}）也带着同一个 UUID ⇒ 这次入世会被 UUID 唯一性检查拒收，她可能**静默不出现**。已不做任何 UUID 改动，登记表收敛为当前 UUID {}（与记录值相同，幂等）；请检查是否存在魂符 / 战斗仪 / 实体数据的复制品",
						dossierId, recorded, occupant.getUUID(), EntityType.getKey(occupant.getType()),
						occupant.level().dimension().location(), entity.getName().getString(), entity.getUUID());
			}
			return;
		}
		for (ServerLevel level : server.getAllLevels()) {
			Entity occupant = level.getEntity(recorded);
			if (occupant == null || occupant == entity)
				continue;
			EternalVowDossier.record(server, dossierId, owner, entity.getUUID(), name);
			LOGGER.debug("[TLMP] 誓约锁定 UUID 放弃回填：档案 {} 记录的目标 UUID {} 已被实体 {} 占用，登记表收敛为 {}", dossierId,
					recorded, occupant.getUUID(), entity.getUUID());
			return;
		}
		entity.setUUID(recorded);
		EternalVowDossier.record(server, dossierId, owner, entity.getUUID(), name);
	}

	/**
	 * Returns a non-removed entity other than self that holds the UUID in any level.
	 */
	private static Entity findLiveOccupant(MinecraftServer server, UUID uuid, Entity self) {
		for (ServerLevel level : server.getAllLevels()) {
			Entity occupant = level.getEntity(uuid);
			if (occupant != null && occupant != self && !occupant.isRemoved())
				return occupant;
		}
		return null;
	}

	public static void applyVowModifiers(LivingEntity maid) {
		// Server-side entry for code outside this class.
		if (maid == null || maid.level().isClientSide())
			return;
		applyModifiers(maid);
		forceFollow(maid);
	}

	private static void applyModifiers(LivingEntity maid) {
		// Health and damage gain 1.0 times their base, doubling them (base 20 becomes 40), and
		// attack speed gains 2. The modifiers are transient and not saved, so enforceHeavy re-adds
		// them.
		ensureModifier(maid, Attributes.MAX_HEALTH, MAX_HEALTH_MOD, 1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
		ensureModifier(maid, Attributes.ATTACK_DAMAGE, DAMAGE_MOD, 1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
		ensureModifier(maid, Attributes.ATTACK_SPEED, ATTACK_SPEED_MOD, 2.0D, AttributeModifier.Operation.ADD_VALUE);
		// Clamps health when max health drops below current health.
		if (maid.getHealth() > maid.getMaxHealth())
			maid.setHealth(maid.getMaxHealth());
	}

	private static void ensureModifier(LivingEntity maid, Holder<Attribute> attribute, ResourceLocation id, double amount,
			AttributeModifier.Operation operation) {
		AttributeInstance instance = maid.getAttribute(attribute);
		if (instance == null)
			return;
		if (instance.getModifier(id) == null)
			instance.addTransientModifier(new AttributeModifier(id, amount, operation));
	}

	private static boolean isFollowing(LivingEntity maid) {
		return !isHomeModeEnable(maid);
	}

	/**
	 * A missing method or non-Boolean result counts as not in home mode, so she counts as
	 * following.
	 */
	private static boolean isHomeModeEnable(LivingEntity maid) {
		Object value = invokeNoArg(maid, "isHomeModeEnable");
		return value instanceof Boolean b && b;
	}

	private static void setHomeModeEnable(LivingEntity maid, boolean value) {
		// Tries the cached public lookup first, then every declared method up the class chain.
		Method method = cachedMethod(maid.getClass(), "setHomeModeEnable", boolean.class);
		if (method != null) {
			invoke(maid, method, value);
			return;
		}
		for (Method candidate : allMethods(maid.getClass()))
			if (candidate.getName().equals("setHomeModeEnable") && candidate.getParameterCount() == 1
					&& candidate.getParameterTypes()[0] == boolean.class) {
				invoke(maid, candidate, value);
				return;
			}
	}

	private static void forceFollow(LivingEntity maid) {
		setHomeModeEnable(maid, false);
	}

	private static UUID parseUuid(String value) {
		// Null or unparseable text gives null instead of an exception.
		if (value == null || value.isEmpty())
			return null;
		try {
			return UUID.fromString(value);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static Player serverPlayer(Entity entity, UUID uuid) {
		// The server player list first, then the entity's own level.
		if (entity.level().getServer() != null) {
			ServerPlayer player = entity.level().getServer().getPlayerList().getPlayer(uuid);
			if (player != null)
				return player;
		}
		return entity.level().getPlayerByUUID(uuid);
	}

	private static Object invokeNoArg(Object object, String name) {
		// Returns null when the method is missing or throws, so callers cannot tell the two apart.
		Method method = cachedMethod(object.getClass(), name);
		if (method == null)
			return null;
		try {
			return method.invoke(object);
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return null;
		}
	}

	/**
	 * Every reflection or runtime error is swallowed; the call just has no effect.
	 */
	private static void invoke(Object object, Method method, Object... args) {
		try {
			if (!Modifier.isPublic(method.getModifiers()) || !method.canAccess(object))
				method.setAccessible(true);
			method.invoke(object, args);
		} catch (ReflectiveOperationException | RuntimeException ignored) {
		}
	}

	private static Object invokeForResult(Object object, Method method, Object... args) {
		try {
			if (!Modifier.isPublic(method.getModifiers()) || !method.canAccess(object))
				method.setAccessible(true);
			return method.invoke(object, args);
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return null;
		}
	}

	private static final Map<String, Optional<Method>> METHOD_CACHE = new ConcurrentHashMap<>();

	private static final Map<Class<?>, List<Method>> ALL_METHODS_CACHE = new ConcurrentHashMap<>();

	/**
	 * Misses are cached as empty Optionals, so a missing method is looked up only once. getMethod
	 * sees only public methods, inherited ones included.
	 */
	private static Method cachedMethod(Class<?> type, String name, Class<?>... parameterTypes) {
		String key = type.getName() + "#" + name + "#" + Arrays.toString(parameterTypes);
		Optional<Method> cached = METHOD_CACHE.get(key);
		if (cached == null) {
			Method found = null;
			try {
				found = type.getMethod(name, parameterTypes);
				found.setAccessible(true);
			} catch (ReflectiveOperationException | RuntimeException ignored) {
				found = null;
			}
			cached = Optional.ofNullable(found);
			METHOD_CACHE.put(key, cached);
		}
		return cached.orElse(null);
	}

	private static List<Method> allMethods(Class<?> type) {
		// Includes non-public methods. Subclasses come first, so a search by name finds the most
		// derived declaration before any overridden one.
		return ALL_METHODS_CACHE.computeIfAbsent(type, EternalVow::collectAllMethods);
	}

	private static List<Method> collectAllMethods(Class<?> type) {
		List<Method> methods = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		for (Class<?> current = type; current != null; current = current.getSuperclass())
			for (Method method : current.getDeclaredMethods()) {
				// The generic string includes the declaring class, so an override and its
				// overridden method are both kept.
				String key = method.getName() + method.toGenericString();
				if (seen.add(key))
					methods.add(method);
			}
		return methods;
	}

	// The player-side vow records a respawned player keeps: each under its legacy and module name, and the module marker.
	public static List<String> carriedPlayerKeys() {
		// Carries the module marker plus both names of each key: vow flag, maid id, kill list and
		// the four dormant-location keys.
		List<String> keys = new ArrayList<>();
		keys.add(KEY_MODULE);
		for (String legacyKey : new String[] { KEY_HAS_VOW, KEY_MAID, KEY_KILLED, KEY_DORMANT_UUID, KEY_DORMANT_X,
				KEY_DORMANT_Z, KEY_DORMANT_DIM }) {
			keys.add(legacyKey);
			keys.add(moduleKey(legacyKey));
		}
		return keys;
	}
}
