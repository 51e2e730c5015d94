/*
 * Cancels maid voice sounds on the client for maids that have a particular personality.
 * onPlaySound keeps only sounds whose class name ends with one of two maid sound class suffixes,
 * gets the maid through a reflected public getMaid method, then checks the maid's capability with
 * PersonalityLogic.hasPersonality and replaces the sound with null when it matches.
 */
package cn.ixvemex.touhou_little_maid_personality.client;

import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality", value = Dist.CLIENT)
public final class KuudereMuteClient {
    /**
     * One lookup result per sound class; an empty Optional records that the class has no usable
     * getMaid, so the failed lookup is not repeated.
     */
    private static final Map<Class<?>, Optional<Method>> GETTER_CACHE = new ConcurrentHashMap<>();

    private KuudereMuteClient() {
    }

    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) {
        SoundInstance sound = event.getOriginalSound();
        if (sound == null) {
            return;
        }
        String name = sound.getClass().getName();
        // Matched by name suffix, so any class whose name ends with either suffix passes this
        // filter.
        if (!(name.endsWith("client.sound.data.MaidSoundInstance") || name.endsWith("client.sound.data.MaidAISoundInstance"))) {
            return;
        }
        EntityMaid maid = getMaid(sound);
        if (maid == null) {
            return;
        }
        // A maid without the capability counts as not muted.
        boolean muted = PersonalityCapabilities.of(maid)
                .map(data -> PersonalityLogic.hasPersonality(data, 31))
                .orElse(false);
        if (muted) {
            event.setSound(null);
        }
    }

    private static EntityMaid getMaid(SoundInstance sound) {
        Optional<Method> getter = GETTER_CACHE.computeIfAbsent(sound.getClass(), clazz -> {
            try {
                Method method = clazz.getMethod("getMaid");
                method.setAccessible(true);
                return Optional.of(method);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return Optional.empty();
            }
        });
        if (getter.isEmpty()) {
            return null;
        }
        try {
            Object maid = getter.get().invoke(sound);
            // Any return value that is not an EntityMaid, or a failed invocation, yields null and
            // leaves the sound playing.
            return maid instanceof EntityMaid entityMaid ? entityMaid : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

}
