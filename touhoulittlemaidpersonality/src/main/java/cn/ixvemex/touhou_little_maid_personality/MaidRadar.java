/*
 * Drives the maid radar bauble, whose state is kept in the stack's NBT: an owner string, a list of
 * shared hostile type ids, and a list of ids this radar wrote. RadarBauble forwards ticks and
 * removal to onTick and onTakeOff. MaidRadarEvents forwards a maid's target change to
 * shareWithTeam. onTick and shareWithTeam write ids into the maid's attack list through classify
 * and record each successful write with track; onTakeOff undoes exactly those records. Every
 * reflective failure is swallowed and counts as no change.
 */
package cn.ixvemex.touhou_little_maid_personality;

import com.github.tartaricacid.touhoulittlemaid.api.bauble.IMaidBauble;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.item.bauble.BaubleManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * 女仆雷达饰品。
 *
 * <p>绑定主人后,定期把记下的敌对实体类型和附近的友善生物写入女仆的攻击名单;
 * 女仆锁定新目标时,把目标类型分享给同一主人的其他佩戴雷达的女仆;
 * 摘下时只撤销这台雷达自己写入过的条目。
 *
 * <p>攻击名单通过反射访问车万女仆的内部数据。
 */
public final class MaidRadar {

    private static final RadarBauble BAUBLE = new RadarBauble();

    /** NBT 键:绑定的主人;空串表示未绑定。 */
    public static final String RADAR_OWNER = "RadarOwner";

    /** NBT 键:共享得来的敌对实体类型。 */
    private static final String HOSTILES = "RadarHostiles";

    /** NBT 键:本雷达写入过攻击名单的实体类型。 */
    private static final String WROTE = "RadarWrote";

    /**
     * Cap on the shared hostile list; rememberHostile drops the oldest entry to stay within it.
     */
    private static final int MAX_HOSTILES = 16;

    private static final double NEUTRAL_RANGE = 16.0D;
    /**
     * Period, in game ticks, for both scans in onTick.
     */
    private static final int NEUTRAL_SCAN_TICKS = 40;

    /**
     * An empty Optional records a failed load, so Class.forName is not tried again for that name.
     */
    private static final Map<String, Optional<Class<?>>> CLASS_CACHE = new ConcurrentHashMap<>();
    /**
     * The key joins the concrete class name, method name and parameter count, e.g.
     * SomeClass#getData#1.
     */
    private static final Map<String, List<Method>> METHOD_LIST_CACHE = new ConcurrentHashMap<>();

    private MaidRadar() {}

    /**
     * Target sharing only works once this is called; the bauble callbacks are wired separately
     * through bindBauble.
     */
    public static void register() {
        MinecraftForge.EVENT_BUS.register(new MaidRadarEvents());
    }

    public static void bindBauble(BaubleManager manager) {
        manager.bind(TouhouLittleMaidPersonality.MAID_RADAR.get(), BAUBLE);
    }

    private static void onTick(Mob maid, ItemStack stack) {
        if (maid.m_9236_().m_5776_()) {
            return;
        }
        CompoundTag tag = stack.m_41783_();

        // 未绑定主人的雷达不工作
        if (tag == null || tag.m_128461_(RADAR_OWNER).isEmpty()) {
            return;
        }
        long time = maid.m_9236_().m_46467_();
        // 按实体 id 错开各女仆的扫描时刻
        long slot = Math.floorMod(maid.m_19879_(), NEUTRAL_SCAN_TICKS);

        if (time % NEUTRAL_SCAN_TICKS == slot) {
            // Type 8 is the NBT string tag type. Each stored id is applied as HOSTILE again, which
            // restores the group if something else has changed it since.
            ListTag hostiles = tag.m_128437_(HOSTILES, 8);
            for (Tag entry : hostiles) {
                ResourceLocation id = ResourceLocation.m_135820_(entry.m_7916_());
                if (id != null && classify(maid, id, "HOSTILE")) {
                    track(stack, id);
                }
            }
        }

        if (time % NEUTRAL_SCAN_TICKS == slot) {
            // The filter keeps living, not-removed mobs that are not this maid, another maid or a
            // player, and whose category isFriendlyCategory accepts. classify will not demote a
            // HOSTILE entry to NEUTRAL, so a shared hostile type stays hostile.
            List<LivingEntity> nearby = maid.m_9236_().m_6443_(LivingEntity.class,
                    maid.m_20191_().m_82400_(NEUTRAL_RANGE),
                    e -> e != maid && e.m_6084_()
                            && e instanceof Mob mob
                            && !mob.m_213877_()
                            && !TouhouLittleMaidPersonality.isMaid(e)
                            && !(e instanceof Player)
                            && isFriendlyCategory(mob));
            for (LivingEntity friend : nearby) {
                ResourceLocation id = EntityType.m_20613_(friend.m_6095_());
                if (id != null && classify(maid, id, "NEUTRAL")) {
                    track(stack, id);
                }
            }
        }
    }

    /**
     * Walks every entity in the server level. For each other maid whose bound radar carries the
     * same owner string, it adds the id to that radar's hostile list and marks it HOSTILE. The
     * list entry is written even when classify fails, so that maid's next periodic pass in onTick
     * tries it again.
     */
    private static void shareWithTeam(Entity source, String owner, ResourceLocation id, Level level) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        for (Entity entity : serverLevel.m_8583_()) {
            if (!(entity instanceof LivingEntity maid) || maid == source || !TouhouLittleMaidPersonality.isMaid(maid)) {
                continue;
            }
            ItemStack shared = findRadar(maid);
            if (shared.m_41619_()) {
                continue;
            }
            CompoundTag sharedTag = shared.m_41784_();
            // 只分享给同一个主人的雷达
            if (!owner.equals(sharedTag.m_128461_(RADAR_OWNER))) {
                continue;
            }
            rememberHostile(sharedTag, id);
            if (maid instanceof Mob mobMaid && classify(mobMaid, id, "HOSTILE")) {
                track(shared, id);
            }
        }
    }

    /**
     * After the loop the WROTE list is deleted, so the next time the radar is worn it starts with
     * an empty record. Ids whose removal failed are dropped from the record as well.
     */
    private static void onTakeOff(Mob maid, ItemStack stack) {
        // 撤销这台雷达写入过的分类
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return;
        }
        for (Tag name : tag.m_128437_(WROTE, 8)) {
            ResourceLocation id = ResourceLocation.m_135820_(name.m_7916_());
            if (id != null) {
                removeClassified(maid, id);
            }
        }
        tag.m_128473_(WROTE);
    }

    /** 通过反射取出女仆饰品栏里已绑定主人的雷达,没有则返回空物品。 */
    private static ItemStack findRadar(Entity entity) {
        try {
            Method bauble = null;
            for (Method m : cachedMethods(entity.getClass(), "getMaidBauble", 0)) {
                bauble = m;
                break;
            }
            if (bauble == null) {
                return ItemStack.f_41583_;
            }
            Object result = bauble.invoke(entity);
            if (!(result instanceof IItemHandler handler)) {
                return ItemStack.f_41583_;
            }
            for (int i = 0; i < handler.getSlots(); i++) {
                ItemStack stack = handler.getStackInSlot(i);
                if (stack.m_150930_(TouhouLittleMaidPersonality.MAID_RADAR.get())
                        && stack.m_41783_() != null
                        && !stack.m_41783_().m_128461_(RADAR_OWNER).isEmpty()) {
                    return stack;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return ItemStack.f_41583_;
    }

    /**
     * Ids are compared by their string form, and duplicates are ignored. With 16 entries stored, a
     * 17th removes index 0, the oldest, so the list stays at 16 in insertion order.
     */
    private static void rememberHostile(CompoundTag tag, ResourceLocation id) {
        ListTag hostiles = tag.m_128437_(HOSTILES, 8);
        String raw = id.toString();
        for (int i = 0; i < hostiles.size(); i++) {
            if (raw.equals(hostiles.m_128778_(i))) {
                return;
            }
        }
        // 满了就挤掉最早的一条
        if (hostiles.size() >= MAX_HOSTILES) {
            hostiles.remove(0);
        }
        hostiles.add(StringTag.m_129297_(raw));
        tag.m_128365_(HOSTILES, hostiles);
    }

    /** 记下这台雷达写入过的实体类型,摘下时据此撤销。 */
    private static void track(ItemStack stack, ResourceLocation id) {
        CompoundTag tag = stack.m_41784_();
        ListTag wrote = tag.m_128437_(WROTE, 8);
        String raw = id.toString();
        for (int i = 0; i < wrote.size(); i++) {
            if (raw.equals(wrote.m_128778_(i))) {
                return;
            }
        }
        // 记录条数有上限,满了就不再记
        if (wrote.size() >= 64) {
            return;
        }
        wrote.add(StringTag.m_129297_(raw));
        tag.m_128365_(WROTE, wrote);
    }

    /** 非敌对的生物类别。 */
    private static boolean isFriendlyCategory(Mob mob) {
        MobCategory category = mob.m_6095_().m_20674_();
        return category == MobCategory.CREATURE
                || category == MobCategory.MISC
                || category == MobCategory.WATER_CREATURE
                || category == MobCategory.AMBIENT
                || category == MobCategory.WATER_AMBIENT;
    }

    /**
     * A lookup that throws is also cached as absent, so a missing class costs only one attempt.
     */
    private static Class<?> cachedClass(String name) {
        Optional<Class<?>> cached = CLASS_CACHE.get(name);
        if (cached == null) {
            Class<?> loaded = null;
            try {
                loaded = Class.forName(name);
            } catch (ClassNotFoundException | RuntimeException ignored) {
            }
            cached = Optional.ofNullable(loaded);
            CLASS_CACHE.put(name, cached);
        }
        return cached.orElse(null);
    }

    /**
     * Only public methods are considered, inherited ones included. The list is built once per key,
     * and methods whose setAccessible throws are left out. Callers try the entries in the order
     * getMethods returns them.
     */
    private static List<Method> cachedMethods(Class<?> targetClass, String name, int parameterCount) {
        String key = targetClass.getName() + "#" + name + "#" + parameterCount;
        return METHOD_LIST_CACHE.computeIfAbsent(key, ignored -> {
            List<Method> methods = new ArrayList<>();
            for (Method method : targetClass.getMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != parameterCount) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                } catch (RuntimeException ignoredAccessible) {
                    continue;
                }
                methods.add(method);
            }
            return methods;
        });
    }

    /**
     * Returns true only when the map entry changed and syncAttack succeeded, so callers track an
     * id only when this radar made the change. An id already in the target group, or a HOSTILE id
     * asked to become NEUTRAL, returns false. An id at NEUTRAL asked to become HOSTILE is changed.
     */
    private static boolean classify(Mob mob, ResourceLocation id, String groupName) {
        try {
            AttackList list = attackGroups(mob);
            if (list == null) {
                return false;
            }
            Class<?> monsterType = cachedClass("com.github.tartaricacid.touhoulittlemaid.entity.misc.MonsterType");
            if (monsterType == null) {
                return false;
            }
            Object targetGroup = enumConstant(monsterType, groupName);
            if (targetGroup == null) {
                return false;
            }
            Map<Object, Object> groups = list.groups;
            // 已经是目标分组,或已是敌对的不降为中立
            Object old = groups.get(id);
            if (old == targetGroup || (old != null
                    && "HOSTILE".equals(serialized(old)) && "NEUTRAL".equals(groupName))) {
                return false;
            }
            groups.put(id, targetGroup);
            return syncAttack(mob, list);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Removes the entry whatever its group is; the sync is skipped when the id was not in the map.
     */
    private static void removeClassified(Mob mob, ResourceLocation id) {
        try {
            AttackList list = attackGroups(mob);
            if (list != null && list.groups.remove(id) != null) {
                syncAttack(mob, list);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    @SuppressWarnings("unchecked")
    private static AttackList attackGroups(Mob mob) throws ReflectiveOperationException {
        Class<?> initTaskData = cachedClass("com.github.tartaricacid.touhoulittlemaid.init.InitTaskData");
        if (initTaskData == null) {
            return null;
        }
        Object key = initTaskData.getField("ATTACK_LIST").get(null);

        Object data = null;
        for (Method method : cachedMethods(mob.getClass(), "getData", 1)) {
            try {
                data = method.invoke(mob, key);
                if (data != null) {
                    break;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        if (data == null) {
            Class<?> dataClass = cachedClass("com.github.tartaricacid.touhoulittlemaid.entity.data.inner.AttackListData");
            if (dataClass == null) {
                return null;
            }
            Object empty = dataClass.getMethod("empty").invoke(null);
            for (Method method : cachedMethods(mob.getClass(), "getOrCreateData", 2)) {
                try {
                    data = method.invoke(mob, key, empty);
                    if (data == null) {
                        data = empty;
                    }
                    break;
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
        }
        if (data == null) {
            return null;
        }
        Method attackGroups = null;
        for (Method method : cachedMethods(data.getClass(), "attackGroups", 0)) {
            attackGroups = method;
            break;
        }
        if (attackGroups == null) {
            return null;
        }
        Object groups = attackGroups.invoke(data);
        if (!(groups instanceof Map<?, ?>)) {
            return null;
        }
        return new AttackList(key, data, (Map<Object, Object>) groups);
    }

    /**
     * Writes the whole data object back under its key; the first overload that does not throw
     * counts as success.
     */
    private static boolean syncAttack(Mob mob, AttackList list) {
        for (Method method : cachedMethods(mob.getClass(), "setAndSyncData", 2)) {
            try {
                method.invoke(mob, list.key, list.data);
                return true;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return false;
    }

    /** 取对象 getSerializedName() 的结果,取不到返回空串。 */
    private static String serialized(Object value) {
        for (Method m : cachedMethods(value.getClass(), "getSerializedName", 0)) {
            try {
                return String.valueOf(m.invoke(value));
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return "";
            }
        }
        return "";
    }

    /**
     * getEnumConstants gives null for a class that is not an enum. Matching uses name(), such as
     * HOSTILE or NEUTRAL.
     */
    private static Object enumConstant(Class<?> enumClass, String name) {
        Object[] constants = enumClass.getEnumConstants();
        if (constants == null) {
            return null;
        }
        for (Object constant : constants) {
            if (constant instanceof Enum<?> enumConstant && enumConstant.name().equals(name)) {
                return constant;
            }
        }
        return null;
    }

    /**
     * Keeps the key and the data object that owns the map, so syncAttack can write back the object
     * that was changed.
     */
    private record AttackList(Object key, Object data, Map<Object, Object> groups) {}

    private static final class RadarBauble implements IMaidBauble {
        @Override public void onTick(EntityMaid maid, ItemStack stack) { MaidRadar.onTick(maid, stack); }
        @Override public void onTakeOff(EntityMaid maid, ItemStack stack) { MaidRadar.onTakeOff(maid, stack); }
    }

    public static final class MaidRadarEvents {

        @SubscribeEvent
        public void onMaidTarget(LivingChangeTargetEvent event) {
            Level level = event.getEntity().m_9236_();
            if (level.m_5776_() || !TouhouLittleMaidPersonality.isMaid(event.getEntity())) {
                return;
            }
            // 玩家和女仆不分享
            LivingEntity target = event.getNewTarget();
            if (target == null || target instanceof Player || TouhouLittleMaidPersonality.isMaid(target)) {
                return;
            }
            // The source maid must itself wear a bound radar, and its owner string decides which
            // teammates receive the id.
            ItemStack stack = findRadar(event.getEntity());
            if (stack.m_41619_()) {
                return;
            }
            CompoundTag tag = stack.m_41783_();
            String owner = tag == null ? "" : tag.m_128461_(RADAR_OWNER);
            if (owner.isEmpty()) {
                return;
            }
            ResourceLocation id = EntityType.m_20613_(target.m_6095_());
            if (id == null) {
                return;
            }
            shareWithTeam(event.getEntity(), owner, id, level);
        }
    }
}
