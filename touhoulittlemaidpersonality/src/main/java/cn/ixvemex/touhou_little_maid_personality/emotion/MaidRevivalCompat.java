/*
 * Hooks Touhou Little Maid's maid/item transform events by reflection, so the mod loads without
 * that library. When a maid becomes an item, its stats are saved into the event's data tag under
 * "touhou_maid_emotion_stats". When an item becomes a maid, they are read back from that key, or
 * from the same key nested under "ForgeData". Missing classes, methods or unexpected types end the
 * work silently.
 */
package cn.ixvemex.touhou_little_maid_personality.emotion;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;

public final class MaidRevivalCompat {
    private static final String TRANSFORM_EVENT = "com.github.tartaricacid.touhoulittlemaid.api.event.MaidAndItemTransformEvent";

    private MaidRevivalCompat() {
    }

    public static void register() {
        // Both registrations share one try, so if the first class lookup fails, the second
        // listener is not added either.
        try {
            listen(TRANSFORM_EVENT + "$ToItem", MaidRevivalCompat::toItem);
            listen(TRANSFORM_EVENT + "$ToMaid", MaidRevivalCompat::toMaid);
        } catch (ReflectiveOperationException ignored) {
            // Touhou Little Maid's transform events are unavailable; no listeners are registered.
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void listen(String className, Consumer<Object> consumer) throws ReflectiveOperationException {
        Class eventClass = Class.forName(className);
        // A class that is not a Forge Event is skipped without error.
        if (!Event.class.isAssignableFrom(eventClass)) return;
        // The raw cast is needed because the event type is known only at runtime; false means
        // cancelled events are not delivered.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, eventClass, (Consumer) consumer);
    }

    private static void toItem(Object event) {
        try {
            Object entity = invoke(event, "getMaid");
            if (!(entity instanceof LivingEntity maid) || !MaidCompat.isMaid(maid)) return;
            Object data = invoke(event, "getData");
            if (!(data instanceof CompoundTag tag)) return;
            tag.m_128365_("touhou_maid_emotion_stats", MaidStatsStore.get(maid).save());
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    private static void toMaid(Object event) {
        try {
            Object entity = invoke(event, "getMaid");
            // Unlike toItem, this requires only a living entity, not a MaidCompat maid.
            if (!(entity instanceof LivingEntity maid)) return;
            Object data = invoke(event, "getData");
            if (!(data instanceof CompoundTag tag)) return;
            // 10 is the NBT compound tag type
            if (tag.m_128425_("touhou_maid_emotion_stats", 10)) {
                MaidStatsStore.save(maid, MaidStats.load(tag.m_128469_("touhou_maid_emotion_stats")));
            } else if (tag.m_128425_("ForgeData", 10)) {
                CompoundTag forgeData = tag.m_128469_("ForgeData");
                if (forgeData.m_128425_("touhou_maid_emotion_stats", 10)) {
                    MaidStatsStore.save(maid, MaidStats.load(forgeData.m_128469_("touhou_maid_emotion_stats")));
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    private static Object invoke(Object target, String name) throws ReflectiveOperationException {
        // getMethod finds only public methods, including inherited ones.
        Method method = target.getClass().getMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }
}
