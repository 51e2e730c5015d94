/*
 * Shrinks or grows a server player for a timed spell and undoes it when the timer ends. `activate`
 * plays a sound, applies an effect and a step-height modifier, stores an expiry game time in
 * `ACTIVE`, and broadcasts the new scale. The registered listener runs `deactivate` when that time
 * passes or the player dies, reverting both the modifier and the scale. Respawn and logout only
 * clear the map entry.
 */
package cn.ixvemex.touhou_little_maid_personality;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;

public final class BetaCapsuleWandFeature {
    public static final float SCALE = 3.3333335F;
    /**
     * 3600 ticks is three minutes at the standard 20 ticks per second.
     */
    public static final int DURATION_TICKS = 3600;
    private static final UUID STEP_MODIFIER_ID = UUID.fromString("9f2c4e6a-5b7d-4c9e-a1f3-2d6e8b0c4a71");
    /**
     * Player UUID mapped to the game time at which the effect ends; an entry exists only while the
     * effect is active.
     */
    private static final Map<UUID, Long> ACTIVE = new HashMap<>();

    private BetaCapsuleWandFeature() {
    }

    public static void register() {
        MinecraftForge.EVENT_BUS.register(new BetaWandEvents());
    }

    public static void activate(ServerPlayer player) {
        Level level = player.m_9236_();
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 4.0F,
                (1.0F + (level.m_213780_().m_188501_() - level.m_213780_().m_188501_()) * 0.2F) * 0.7F);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, DURATION_TICKS, 1, false, true));
        AttributeInstance step = player.m_21051_(ForgeMod.STEP_HEIGHT_ADDITION.get());
        if (step != null) {
            // The old modifier is removed first so that re-activating while already active does
            // not add a second modifier with the same id.
            if (step.m_22111_(STEP_MODIFIER_ID) != null) {
                step.m_22120_(STEP_MODIFIER_ID);
            }
            step.m_22118_(new AttributeModifier(STEP_MODIFIER_ID, "Beta capsule step bonus", 1.5D, AttributeModifier.Operation.ADDITION));
        }
        // Activating again resets the timer rather than stacking it: at game time 1000 the expiry
        // becomes 4600.
        ACTIVE.put(player.m_20148_(), level.m_46467_() + DURATION_TICKS);
        sendScale(player, SCALE);
    }

    private static void deactivate(ServerPlayer player) {
        ACTIVE.remove(player.m_20148_());
        AttributeInstance step = player.m_21051_(ForgeMod.STEP_HEIGHT_ADDITION.get());
        if (step != null) {
            step.m_22120_(STEP_MODIFIER_ID);
        }
        sendScale(player, 1.0F);
    }

    private static void sendScale(ServerPlayer player, float scale) {
        // The scale goes to the player's own client and to every client tracking them, so all
        // viewers see the same size.
        TouhouLittleMaidPersonality.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new BetaSizePacket(player.m_20148_(), scale));
    }

    private static final class BetaWandEvents {

        @SubscribeEvent
        public void onPlayerTick(TickEvent.PlayerTickEvent event) {
            // This skips the start phase and the logical client, which keeps the ServerPlayer cast
            // below valid.
            if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) {
                return;
            }
            if (ACTIVE.isEmpty()) {
                return;
            }
            Long expires = ACTIVE.get(event.player.m_20148_());
            // Players without an entry are ignored; expiry fires on the first end-of-tick at or
            // after the stored time.
            if (expires != null && event.player.m_9236_().m_46467_() >= expires) {
                deactivate((ServerPlayer) event.player);
            }
        }

        @SubscribeEvent
        public void onDeath(LivingDeathEvent event) {
            if (event.getEntity() instanceof ServerPlayer player && ACTIVE.containsKey(player.m_20148_())) {
                deactivate(player);
            }
        }

        @SubscribeEvent
        public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
            if (event.getEntity() instanceof ServerPlayer player) {
                // The entry is dropped and normal size is broadcast, but no step modifier is
                // removed here.
                ACTIVE.remove(player.m_20148_());
                sendScale(player, 1.0F);
            }
        }

        @SubscribeEvent
        public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
            ACTIVE.remove(event.getEntity().m_20148_());
        }
    }
}
