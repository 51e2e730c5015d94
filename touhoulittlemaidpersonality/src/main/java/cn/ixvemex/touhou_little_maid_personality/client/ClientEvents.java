/*
 * Shows a maid's personality label on the client while the local player wears the personality
 * glasses and looks at her. For each rendered maid, onRenderLiving checks aim, glasses and synced
 * rolls. If rolls are missing it sends a throttled sync request; otherwise it queues a label in
 * PENDING, unless Jade is registered. onRenderLevelStage draws every queued label in the
 * AFTER_ENTITIES stage and then empties the queue. Logging out clears the emotion cache, the sync
 * throttle map and the carry state.
 */
package cn.ixvemex.touhou_little_maid_personality.client;

import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.capability.IPersonalityData;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidNetwork;
import cn.ixvemex.touhou_little_maid_personality.emotion.client.EmotionStateCache;
import cn.ixvemex.touhou_little_maid_personality.integration.CuriosCompat;
import cn.ixvemex.touhou_little_maid_personality.integration.JadeRegistration;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EventBusSubscriber(modid = "touhou_little_maid_personality", value = Dist.CLIENT)
public final class ClientEvents {

    private ClientEvents() {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger("touhou_little_maid_personality/personality-glasses");

    /**
     * Reach of the glasses check, in blocks. Its square is compared with the squared distance from
     * the camera eye to the maid's box, and it also sets the length of the view ray.
     */
    private static final double GLASSES_MAX_DISTANCE = 8.0D;
    /**
     * Angular slack of the aim test: at distance d the box is widened by d times tan(6°), clamped
     * between the two bounds below. At 4 blocks that gives about 0.42; at 1 block it gives 0.105,
     * which is raised to 0.35.
     */
    private static final double GLASSES_AIM_TOLERANCE_DEGREES = 6.0D;
    private static final double GLASSES_AIM_MIN_TOLERANCE = 0.35D;
    private static final double GLASSES_AIM_MAX_TOLERANCE = 2.0D;

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Session state is dropped here, so throttle timestamps keyed by entity id do not carry
        // into the next connection.
        EmotionStateCache.clear();
        SYNC_REQUESTED.clear();
        cn.ixvemex.touhou_little_maid_personality.client.CarryVowClient.clear();
    }

    @SubscribeEvent
    public static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        cn.ixvemex.touhou_little_maid_personality.client.CarryVowClient.sendIntent();
    }

    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Post<?, ?> event) {
        // The event's entity type is generic, so a pattern match is needed to get a LivingEntity.
        if (!(event.getEntity() instanceof LivingEntity entity)) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || !TouhouLittleMaidPersonality.isMaid(entity)) {
            return;
        }
        if (minecraft.player.isPassenger()) {
            return;
        }
        // Each check returns early, so a label is queued only for a maid the unmounted player aims
        // at while wearing the glasses.
        if (!isAimedAt(minecraft, entity, event.getPartialTick())) {
            return;
        }
        if (!isWearingGlasses(minecraft.player)) {
            return;
        }

        IPersonalityData data = PersonalityCapabilities.orNull(entity);
        // Negative rolls are treated as not yet synced. The label is skipped and a sync is
        // requested, at most once per 5 seconds per entity.
        if (data == null || data.getFirstRoll() < 0 || data.getSecondRoll() < 0) {
            requestPersonalitySync(entity);
            return;
        }
        // When Jade is registered, no floating world-space label is drawn.
        if (JadeRegistration.isRegistered()) {
            return;
        }
        // Only queued here; onRenderLevelStage places and draws it later, facing the camera.
        PENDING.add(new PendingPersonality(
                entity,
                Component.translatable(
                        "touhou_little_maid_personality.personality.label",
                        PersonalityLogic.personalityComponent(data.getFirstRoll(), data.getSecondRoll()))));
    }

    /**
     * Pairs a maid with its prebuilt label text until the level-stage pass draws it.
     */
    private record PendingPersonality(LivingEntity entity, Component text) {
    }

    /**
     * Filled by onRenderLiving and drained by onRenderLevelStage.
     */
    private static final List<PendingPersonality> PENDING = new ArrayList<>();

    private static boolean isAimedAt(Minecraft minecraft, LivingEntity entity, float partialTick) {
        // Fast path is the vanilla crosshair target. A looser geometric test follows, so the maid
        // still matches when the crosshair narrowly misses her or lands on another entity.
        if (minecraft.crosshairPickEntity == entity) {
            return true;
        }

        Entity camera = minecraft.getCameraEntity();
        if (camera == null) {
            return false;
        }

        Vec3 eye = camera.getEyePosition(partialTick);
        AABB box = entity.getBoundingBox();
        double distanceSqr = box.distanceToSqr(eye);
        if (distanceSqr > GLASSES_MAX_DISTANCE * GLASSES_MAX_DISTANCE) {
            return false;
        }

        // Example: a box 5 blocks away gives 5 × 0.1051 ≈ 0.53, which lies within [0.35, 2.0] and
        // is used as is.
        double tolerance = Math.min(GLASSES_AIM_MAX_TOLERANCE,
                Math.max(GLASSES_AIM_MIN_TOLERANCE,
                        Math.sqrt(distanceSqr) * Math.tan(Math.toRadians(GLASSES_AIM_TOLERANCE_DEGREES))));
        AABB target = box.inflate(tolerance);
        // An eye already inside the widened box counts as aimed, and is handled before the ray
        // test.
        if (target.contains(eye)) {
            return true;
        }

        Vec3 look = camera.getViewVector(partialTick);
        // Casts the view ray to the max distance plus the tolerance and reports whether it hits
        // the widened box.
        return target.clip(eye, eye.add(look.scale(GLASSES_MAX_DISTANCE + tolerance))).isPresent();
    }

    /**
     * Entity id mapped to the last request time in milliseconds, used to throttle sync requests.
     */
    private static final Map<Integer, Long> SYNC_REQUESTED = new ConcurrentHashMap<>();

    private static void requestPersonalitySync(LivingEntity entity) {
        long now = System.currentTimeMillis();
        Long last = SYNC_REQUESTED.get(entity.getId());
        // Example: a request at 1000 ms blocks repeats until 6000 ms. A call at 5999 returns
        // early, while a call at 6000 sends again and stores 6000.
        if (last != null && now - last < 5000) {
            return;
        }
        SYNC_REQUESTED.put(entity.getId(), now);
        LOGGER.debug("[personality-glasses] client is missing personality data, requesting sync: entityId={} name={}",
                entity.getId(), entity.getName().getString());
        MaidNetwork.request(entity.getId());
    }

    public static boolean isWearingGlasses(LivingEntity entity) {
        // Checks the head armor slot first, then falls back to a Curios slot through CuriosCompat.
        Item glasses = TouhouLittleMaidPersonality.PERSONALITY_GLASSES.get();
        if (entity.getItemBySlot(EquipmentSlot.HEAD).is(glasses)) {
            return true;
        }
        return CuriosCompat.isEquippedAsCurio(entity, TouhouLittleMaidPersonality.PERSONALITY_GLASSES.get());
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Labels are drawn only in this stage, after the entity pass has queued them.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        if (PENDING.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        Camera camera = event.getCamera();
        Vec3 cameraPos = camera.getPosition();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = minecraft.renderBuffers().bufferSource();
        Font font = minecraft.font;
        float backgroundOpacity = minecraft.options.getBackgroundOpacity(0.25F);
        // The alpha byte alone carries the background. For example, opacity 0.25 gives (int) 63.75
        // = 63, shifted to 0x3F000000, which is black at about a quarter alpha.
        int backgroundColor = (int) (backgroundOpacity * 255.0F) << 24;
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        for (PendingPersonality pending : PENDING) {
            LivingEntity entity = pending.entity();
            poseStack.pushPose();
            try {
                double x = Mth.lerp(partialTick, entity.xOld, entity.getX()) - cameraPos.x;
                // The label sits half a block above the interpolated top of the bounding box, in
                // camera-relative coordinates.
                double y = Mth.lerp(partialTick, entity.yOld, entity.getY()) + entity.getBbHeight() + 0.5D
                        - cameraPos.y;
                double z = Mth.lerp(partialTick, entity.zOld, entity.getZ()) - cameraPos.z;
                poseStack.translate(x, y, z);
                poseStack.mulPose(camera.rotation());
                // The negative Y flips the glyphs upright, and 0.025 scales font pixels down to
                // world units.
                poseStack.scale(0.025f, -0.025f, 0.025f);

                Component text = pending.text();
                float textX = -font.width(text) / 2.0f;
                // First pass uses SEE_THROUGH with faint white (alpha 0x20), so the text shows
                // through blocks. The second NORMAL pass draws full white over it where visible.
                // 0xF000F0 is full-bright light.
                font.drawInBatch(
                        text,
                        textX,
                        0.0f,
                        0x20FFFFFF,
                        false,
                        poseStack.last().pose(),
                        bufferSource,
                        Font.DisplayMode.SEE_THROUGH,
                        backgroundColor,
                        0xF000F0);
                font.drawInBatch(
                        text,
                        textX,
                        0.0f,
                        0xFFFFFFFF,
                        false,
                        poseStack.last().pose(),
                        bufferSource,
                        Font.DisplayMode.NORMAL,
                        backgroundColor,
                        0xF000F0);
            } finally {
                // Popping in finally keeps the pose stack balanced even if a draw throws.
                poseStack.popPose();
            }
        }
        // The queue is cleared for the next frame. The glyphs already sit in the buffers, and
        // endBatch flushes them.
        PENDING.clear();
        bufferSource.endBatch();
    }
}
