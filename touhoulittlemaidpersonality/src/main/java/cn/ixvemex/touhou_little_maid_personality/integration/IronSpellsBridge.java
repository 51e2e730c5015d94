/*
 * Reaches the spell mod only through reflection. A static block resolves its classes, methods and
 * two singleton values by name once, when this class loads, and sets AVAILABLE only if all core
 * lookups succeed. The spell-facing methods check that flag and turn reflective failures into
 * neutral results (an empty list, null or false), so callers work the same with or without the
 * mod. Slot objects read from the player's spellbook are keyed by spell id and later passed back
 * to cast, isSpellOnCooldown and spellIdOf. The ChangeManaEvent handles are resolved in a separate
 * try, so only the mana discount depends on them.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 铁魔法联动适配层。
 *
 * <p>只通过字符串类名反射访问铁魔法的类与方法；类缺失或签名不符时整体标记为不可用，
 * 所有公开方法返回安全的默认值。
 *
 * <p>施法统一经 {@code AbstractSpell.attemptInitiateCast(..., CastSource.SPELLBOOK, ...)} 进行。
 *
 * <p>{@code ChangeManaEvent} 相关反射单独解析，失败只影响耗蓝折扣。
 */
public final class IronSpellsBridge {

    /** 铁魔法属性命名空间。 */
    public static final String ATTRIBUTE_NAMESPACE = "irons_spellbooks";

    /** 共享属性 id。 */
    public static final String ATTR_SPELL_POWER = "spell_power";
    public static final String ATTR_CAST_TIME_REDUCTION = "cast_time_reduction";
    public static final String ATTR_SPELL_RESIST = "spell_resist";

    /**
     * Written exactly once, at the end of the first static block. It is true only when every core
     * lookup succeeded and the SPELLBOOK constant was found; the ChangeManaEvent lookup never
     * affects it.
     */
    private static final boolean AVAILABLE;

    private static final Logger LOGGER = LoggerFactory.getLogger(IronSpellsBridge.class);

    // ---- 铁魔法反射句柄（类加载时一次性解析） ----
    private static Method mBookStack;            // Utils.getPlayerSpellbookStack(Player)
    private static Method mIsContainer;          // ISpellContainer.isSpellContainer(ItemStack)
    private static Method mGetContainer;         // ISpellContainer.get(ItemStack)
    private static Method mActiveSpells;         // ISpellContainer.getActiveSpells() -> List<SpellSlot>
    private static Method mSlotSpell;            // SpellSlot.getSpell() -> AbstractSpell
    private static Method mSlotLevel;            // SpellSlot.getLevel() -> int
    private static Method mSlotData;             // SpellSlot.spellData() -> SpellData
    private static Method mSpellId;              // AbstractSpell.getSpellId() -> String
    private static Method mLevelFor;             // AbstractSpell.getLevelFor(int, LivingEntity) -> int
    private static Method mAttemptCast;          // AbstractSpell.attemptInitiateCast(ItemStack, int, Level, Player, CastSource, boolean, String)
    private static Method mMagicData;            // MagicData.getPlayerMagicData(LivingEntity)
    private static Method mIsCasting;            // MagicData.isCasting() -> boolean
    private static Method mAddMana;              // MagicData.addMana(float) -> void
    private static Method mGetCooldowns;         // MagicData.getPlayerCooldowns() -> PlayerCooldowns
    private static Method mIsOnCooldown;         // PlayerCooldowns.isOnCooldown(AbstractSpell) -> boolean

    /** 耗蓝折扣用的事件反射。 */
    private static Class<?> changeManaEvent;     // ChangeManaEvent
    private static Method mChangeOldMana;        // ChangeManaEvent.getOldMana() -> float
    private static Method mChangeNewMana;        // ChangeManaEvent.getNewMana() -> float
    private static Method mChangeSetNewMana;     // ChangeManaEvent.setNewMana(float) -> void

    /** CastSource.SPELLBOOK 枚举常量，施法时使用。 */
    private static Object castSourceSpellbook;
    /** SpellData.EMPTY 单例；与之比较以判定空槽位。 */
    private static Object spellDataEmpty;

    static {
        // A local flag is used because a static final field may be assigned only once; it is
        // copied into AVAILABLE after the try/catch, so every path gives it a value.
        boolean ok;
        try {
            Class<?> Utils = Class.forName("io.redspace.ironsspellbooks.api.util.Utils");
            Class<?> ISpellContainer = Class.forName("io.redspace.ironsspellbooks.api.spells.ISpellContainer");
            Class<?> SpellSlot = Class.forName("io.redspace.ironsspellbooks.api.spells.SpellSlot");
            Class<?> AbstractSpell = Class.forName("io.redspace.ironsspellbooks.api.spells.AbstractSpell");
            Class<?> SpellData = Class.forName("io.redspace.ironsspellbooks.api.spells.SpellData");
            Class<?> CastSource = Class.forName("io.redspace.ironsspellbooks.api.spells.CastSource");
            Class<?> MagicData = Class.forName("io.redspace.ironsspellbooks.api.magic.MagicData");

            // getMethod finds only public methods. The four handles later invoked with a null
            // target (getPlayerSpellbookStack, isSpellContainer, get, getPlayerMagicData) are
            // called as static methods.
            mBookStack = Utils.getMethod("getPlayerSpellbookStack", Player.class);
            mIsContainer = ISpellContainer.getMethod("isSpellContainer", ItemStack.class);
            mGetContainer = ISpellContainer.getMethod("get", ItemStack.class);
            mActiveSpells = ISpellContainer.getMethod("getActiveSpells");
            mSlotSpell = SpellSlot.getMethod("getSpell");
            mSlotLevel = SpellSlot.getMethod("getLevel");
            mSlotData = SpellSlot.getMethod("spellData");
            mSpellId = AbstractSpell.getMethod("getSpellId");
            mLevelFor = AbstractSpell.getMethod("getLevelFor", int.class, LivingEntity.class);
            // The CastSource parameter is the reflected class object, so the signature can match
            // without any compile-time reference to the mod.
            mAttemptCast = AbstractSpell.getMethod("attemptInitiateCast",
                    ItemStack.class, int.class, Level.class, Player.class, CastSource, boolean.class, String.class);
            mMagicData = MagicData.getMethod("getPlayerMagicData", LivingEntity.class);
            mIsCasting = MagicData.getMethod("isCasting");
            try {
                mAddMana = MagicData.getMethod("addMana", float.class);
            } catch (NoSuchMethodException missing) {
                // 缺失时只有回蓝功能不可用，其余照常。
                mAddMana = null;
                LOGGER.warn("铁魔法 MagicData.addMana 缺失，义之杖回蓝功能不可用");
            }

            // 冷却查询。
            Class<?> PlayerCooldowns = Class.forName("io.redspace.ironsspellbooks.capabilities.magic.PlayerCooldowns");
            // Unlike addMana, a missing cooldown class or method falls through to the outer catch
            // and disables the whole bridge.
            mGetCooldowns = MagicData.getMethod("getPlayerCooldowns");
            mIsOnCooldown = PlayerCooldowns.getMethod("isOnCooldown", AbstractSpell);

            // 单例：SpellData.EMPTY + CastSource.SPELLBOOK。
            spellDataEmpty = SpellData.getField("EMPTY").get(null);
            castSourceSpellbook = null;
            // Matched by enum name instead of Enum.valueOf, so a missing constant leaves the field
            // null rather than throwing, and AVAILABLE then becomes false.
            for (Object c : CastSource.getEnumConstants()) {
                if ("SPELLBOOK".equals(((Enum<?>) c).name())) {
                    castSourceSpellbook = c;
                    break;
                }
            }
            ok = castSourceSpellbook != null;
        } catch (Throwable noIron) {
            ok = false;
            // A ClassNotFoundException, or a NoClassDefFoundError from a class that will not load
            // without its mod, means the mod is simply not installed and stays silent; any other
            // Throwable means it is present but incompatible, so it is logged.
            if (!(noIron instanceof ClassNotFoundException || noIron instanceof NoClassDefFoundError)) {
                // 类存在但签名不符：记错误日志；未装铁魔法则静默。
                LOGGER.error("铁魔法适配层初始化失败（类存在但签名不符？），相关功能将静默降级：{}", noIron.toString());
            }
        }
        AVAILABLE = ok;

        // ChangeManaEvent：独立解析，失败只影响耗蓝折扣。
        try {
            // Runs even when the core lookup failed, but isChangeManaEvent also requires
            // AVAILABLE, so these handles are only used together with the core bridge.
            changeManaEvent = Class.forName("io.redspace.ironsspellbooks.api.events.ChangeManaEvent");
            mChangeOldMana = changeManaEvent.getMethod("getOldMana");
            mChangeNewMana = changeManaEvent.getMethod("getNewMana");
            mChangeSetNewMana = changeManaEvent.getMethod("setNewMana", float.class);
        } catch (Throwable noEvent) {
            // Nulling the class is enough to turn the discount off, because isChangeManaEvent
            // tests it before any of the three event methods is used.
            changeManaEvent = null;
            if (!(noEvent instanceof ClassNotFoundException || noEvent instanceof NoClassDefFoundError)) {
                LOGGER.warn("铁魔法 ChangeManaEvent 适配失败，耗蓝折扣不可用：{}", noEvent.toString());
            }
        }
    }

    private IronSpellsBridge() {
    }

    /** 铁魔法联动是否可用。 */
    public static boolean available() {
        return AVAILABLE;
    }

    // ============================================================
    // 法术书槽位
    // ============================================================

    /**
     * 玩家法术书中的有效法术槽，按 spellId 去重并保留槽内顺序。
     *
     * @return 槽列表（无法术书、非法术容器或反射失败时为空）
     */
    public static List<Object> distinctBookSpellSlots(Player player) {
        // Copies the map values into a new list, which keeps the first-seen slot order of the
        // LinkedHashMap.
        return new ArrayList<>(bookSpellSlotsById(player).values());
    }

    /** 按 spellId 去重的槽位 map。 */
    private static LinkedHashMap<String, Object> bookSpellSlotsById(Player player) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        // An empty map rather than null is returned, so callers can iterate or look up without a
        // null check.
        if (!AVAILABLE) return out;
        try {
            ItemStack book = (ItemStack) mBookStack.invoke(null, player);
            // 无法术书（null / 空）或不是法术容器 → 空结果。
            if (book == null || book.m_41619_() || !Boolean.TRUE.equals(mIsContainer.invoke(null, book))) {
                return out;
            }
            Object container = mGetContainer.invoke(null, book);
            if (container == null) return out;
            @SuppressWarnings("unchecked")
            List<Object> slots = (List<Object>) mActiveSpells.invoke(container);
            for (Object slot : slots) {
                String spellId = idOfSlot(slot);
                // putIfAbsent keeps the first slot for each id. For example, slots [fire, ice,
                // fire] give {fire→first slot, ice→second slot}, and the later duplicate is
                // dropped.
                if (spellId != null) out.putIfAbsent(spellId, slot);
            }
            return out;
        } catch (ReflectiveOperationException failed) {
            // A reflective failure partway through discards the slots already collected, so
            // callers never get a partial result.
            out.clear();
            return out;
        }
    }

    /** 槽取 spellId；槽空/无法术/无 id 返回 null。 */
    private static String idOfSlot(Object slot) throws ReflectiveOperationException {
        // An empty marker, a missing spell, and a null or empty id all map to null, so callers
        // treat every kind of unusable slot alike.
        if (slot == null) return null;
        Object data = mSlotData.invoke(slot);
        // 空槽以 SpellData.EMPTY 表示。
        if (data == null || data.equals(spellDataEmpty)) return null;
        Object spell = mSlotSpell.invoke(slot);
        if (spell == null) return null;
        String id = (String) mSpellId.invoke(spell);
        return (id == null || id.isEmpty()) ? null : id;
    }

    /** 在法术书槽位里查指定 spellId 的槽；无则 null。 */
    public static Object findBookSpellSlot(Player player, String spellId) {
        // The whole slot map is rebuilt on each lookup; nothing is cached between calls.
        if (!AVAILABLE || spellId == null) return null;
        return bookSpellSlotsById(player).get(spellId);
    }

    /** 取槽的法术 id；空槽/无法术/反射失败返回 null。 */
    public static String spellIdOf(Object slot) {
        // Wraps idOfSlot so a reflective error becomes null instead of a checked exception.
        try {
            return idOfSlot(slot);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    // ============================================================
    // 法术名称
    // ============================================================

    /** 资源 id → {@code spell.<ns>.<path>} 翻译键。 */
    private static String translationKey(String spellId) {
        if (spellId == null) return "spell.unknown";
        // The id is split at the first colon. "ns:fire_ball" becomes "spell.ns.fire_ball", an id
        // without a colon such as "fire_ball" becomes "spell.fire_ball", and null becomes
        // "spell.unknown".
        int c = spellId.indexOf(':');
        return c >= 0 ? "spell." + spellId.substring(0, c) + "." + spellId.substring(c + 1)
                : "spell." + spellId;
    }

    /** 英文回退：path 的 {@code _} 拆词 + 每词首字母大写（{@code frost_arrow} → {@code Frost Arrow}）。 */
    private static String prettyEnglish(String spellId) {
        // Only the path is used, so "ns:frost_arrow" and "frost_arrow" give the same text. Empty
        // pieces are skipped, so "ice__spike_" gives "Ice Spike", and a null id gives an empty
        // string.
        String path = prettyName(spellId);
        StringBuilder sb = new StringBuilder(path.length() + 4);
        for (String word : path.split("_")) {
            if (word.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }

    /**
     * 可本地化的法术名：使用 {@code spell.<ns>.<path>} 翻译键，缺少翻译时回退为英文首字母大写形式。
     */
    public static MutableComponent nameComponent(String spellId) {
        // The key and the fallback both come from the same id, so a null id gives the key
        // "spell.unknown" with an empty fallback.
        return Component.m_264568_(translationKey(spellId), prettyEnglish(spellId));
    }

    /**
     * 显示名：取资源 id 的 path 部分（{@code "ns:fire_ball"} → {@code "fire_ball"}）；null 返回空串。
     */
    public static String prettyName(String spellId) {
        if (spellId == null) return "";
        int c = spellId.indexOf(':');
        // Only the first colon counts; everything after it, including any further colons, is kept.
        return c >= 0 ? spellId.substring(c + 1) : spellId;
    }

    // ============================================================
    // 施法
    // ============================================================

    /**
     * 实体是否正在施法（反射读 {@code MagicData.getPlayerMagicData(entity).isCasting()}）。
     * 未装铁魔法或反射失败 → false。
     */
    public static boolean isCasting(LivingEntity entity) {
        if (!AVAILABLE) return false;
        try {
            // A null MagicData counts as not casting.
            Object magicData = mMagicData.invoke(null, entity);
            return magicData != null && Boolean.TRUE.equals(mIsCasting.invoke(magicData));
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /**
     * 以 {@code CastSource.SPELLBOOK} 施放槽内法术，等级按 {@code getLevelFor(槽等级, player)} 计算。
     * {@code castingSlot} 原样传给 {@code attemptInitiateCast} 的最后一个参数。
     *
     * @return {@code attemptInitiateCast} 是否成功起手
     */
    public static boolean cast(Player player, Object slot, Level level, String castingSlot) {
        if (!AVAILABLE) return false;
        try {
            // The level takes two steps: the slot's stored level goes through getLevelFor with the
            // player, and that result, not the raw slot level, is what attemptInitiateCast
            // receives.
            Object spell = mSlotSpell.invoke(slot);
            int slotLevel = (Integer) mSlotLevel.invoke(slot);
            int castLevel = (Integer) mLevelFor.invoke(spell, slotLevel, player);
            // Arguments follow the parameter order resolved in the static block, and castingSlot
            // is passed last unchanged. Any result other than Boolean.TRUE, including null, counts
            // as a failed start.
            return Boolean.TRUE.equals(mAttemptCast.invoke(spell, ItemStack.f_41583_, castLevel, level, player,
                    castSourceSpellbook, true, castingSlot));
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    // ============================================================
    // 冷却
    // ============================================================

    /** 该槽法术当前是否处于冷却中。 */
    public static boolean isSpellOnCooldown(LivingEntity caster, Object slot) {
        // Each missing link (slot, spell, magic data, cooldown holder) is reported as not on
        // cooldown rather than as an error.
        if (!AVAILABLE || slot == null) return false;
        try {
            Object spell = mSlotSpell.invoke(slot);
            if (spell == null) return false;
            Object magicData = mMagicData.invoke(null, caster);
            if (magicData == null) return false;
            Object cds = mGetCooldowns.invoke(magicData);
            return cds != null && Boolean.TRUE.equals(mIsOnCooldown.invoke(cds, spell));
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    // ============================================================
    // 回蓝
    // ============================================================

    /** 法力值 +{@code amount}（反射 {@code MagicData.addMana}）。返回是否实际调用。 */
    public static boolean addMana(LivingEntity caster, float amount) {
        // Non-positive amounts are rejected before any reflection, so this method can only add
        // mana. True means the call was made, not that the mana total changed.
        if (!AVAILABLE || mAddMana == null || amount <= 0F) return false;
        try {
            Object magicData = mMagicData.invoke(null, caster);
            if (magicData == null) return false;
            mAddMana.invoke(magicData, amount);
            return true;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    // ============================================================
    // 耗蓝折扣：处理 ChangeManaEvent，只在蓝量下降时按 ratio 缩放降幅（新蓝 = 旧蓝 + ratio × 差）。
    // ============================================================

    /** 对象是否为可处理的 ChangeManaEvent。 */
    public static boolean isChangeManaEvent(Object event) {
        // Needs both the core bridge and the resolved event class; isInstance on a null event
        // returns false.
        return AVAILABLE && changeManaEvent != null && changeManaEvent.isInstance(event);
    }

    /**
     * 按 ratio 缩放耗蓝：仅蓝量下降时 newMana = old + (newMana - old) × ratio。返回是否实际生效。
     *
     * @param ratio 缩放比例（0 = 不扣蓝, 1 = 原样扣除）
     */
    public static boolean discountManaDecrease(Object event, double ratio) {
        if (!isChangeManaEvent(event)) return false;
        // A ratio outside 0..1 is ignored rather than clamped, so the cost is never raised above
        // the original and mana is never added.
        if (ratio < 0.0 || ratio > 1.0) return false;   // 比例非法：不动
        try {
            // The float cast unboxes the Float returned by invoke; a result of another type throws
            // ClassCastException, which is caught below.
            float oldMana = (float) mChangeOldMana.invoke(event);
            float newMana = (float) mChangeNewMana.invoke(event);
            // Events where mana stays the same or rises, such as regeneration, are left untouched.
            if (newMana >= oldMana) return false;       // 蓝量未下降：不处理
            // For example, old 100, new 60 and ratio 0.25 give 100 + (−40 × 0.25) = 90, so 10 mana
            // is spent instead of 40.
            mChangeSetNewMana.invoke(event, (float) (oldMana + (newMana - oldMana) * ratio));
            return true;
        } catch (ReflectiveOperationException | ClassCastException e) {
            return false;
        }
    }
}
