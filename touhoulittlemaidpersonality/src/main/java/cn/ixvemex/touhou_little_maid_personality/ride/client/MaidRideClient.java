/*
 * Registers a renderer for the seat entity type held by TouhouLittleMaidPersonality.MAID_SEAT on
 * the client mod event bus. The nested renderer rejects every seat during culling and draws
 * nothing, so seats stay invisible.
 */
package cn.ixvemex.touhou_little_maid_personality.ride.client;

import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.ride.MaidRideFeature;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 客户端注册乘骑假实体渲染器 {@link MaidRideFeature.RideSeat}。
 *
 * <p>渲染器不实际绘制任何内容。</p>
 */
@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MaidRideClient {

    /**
     * The class only holds a static event handler and a nested type, so it is never instantiated.
     */
    private MaidRideClient() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The constructor reference lets the event build one renderer from the context it
        // supplies.
        event.registerEntityRenderer(TouhouLittleMaidPersonality.MAID_SEAT.get(), RideSeatRenderer::new);
    }

    /**
     * 不绘制的渲染器：{@code shouldRender} 恒为 false，{@code render} 空操作。
     */
    public static final class RideSeatRenderer extends EntityRenderer<MaidRideFeature.RideSeat> {

        /**
         * Passes the context to the base renderer and keeps no state of its own.
         */
        public RideSeatRenderer(EntityRendererProvider.Context ctx) {
            super(ctx);
        }

        @Override
        public boolean m_5523_(MaidRideFeature.RideSeat entity, Frustum frustum, double camX, double camY, double camZ) {
            // Ignores the entity, frustum and camera position, so every seat is culled before any
            // draw call.
            return false;
        }

        @Override
        public void m_7392_(MaidRideFeature.RideSeat entity, float yaw, float partialTicks, PoseStack poseStack,
                            MultiBufferSource buffer, int light) {
            // 不绘制
        }

        @Override
        public ResourceLocation m_5478_(MaidRideFeature.RideSeat entity) {
            // Returns the same texture location for every seat, and nothing in this class ever
            // draws with it.
            return new ResourceLocation("textures/misc/unknown_server.png");
        }
    }
}
