/*
 * Registers the Hoyi entity's model layer and renderer on the client mod event bus. The layer is
 * built from the player model mesh at 64x64 texture size under HOYI_LAYER, and HoyiRenderer bakes
 * its model from that same location, so both registrations must use the same key.
 */
package cn.ixvemex.touhou_little_maid_personality.hoyi.client;

import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
		modid = "touhou_little_maid_personality",
		value = Dist.CLIENT,
		bus = Mod.EventBusSubscriber.Bus.MOD)
public final class HoyiClient {

	/**
	 * This is the shared key: the layer registered here is the one HoyiRenderer bakes its model
	 * from.
	 */
	public static final ModelLayerLocation HOYI_LAYER = new ModelLayerLocation(
			ResourceLocation.fromNamespaceAndPath("touhou_little_maid_personality", "hoyi"), "main"
	);

	/**
	 * These are the texture dimensions the layer's UVs are laid out for, so
	 * textures/entity/hoyi.png is sampled as a 64x64 image.
	 */
	private static final int SKIN_TEXTURE_WIDTH = 64;
	private static final int SKIN_TEXTURE_HEIGHT = 64;

	private HoyiClient() {
	}

	@SubscribeEvent
	public static void onRegisterLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
		// The event takes a supplier, so the layer definition is built only when the event
		// evaluates it, not when this handler runs.
		event.registerLayerDefinition(
				HOYI_LAYER,
				() -> LayerDefinition.m_171565_(
						PlayerModel.m_170825_(CubeDeformation.f_171458_, false),
						SKIN_TEXTURE_WIDTH,
						SKIN_TEXTURE_HEIGHT
				)
		);
	}

	@SubscribeEvent
	public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
		// The raw cast lets the Hoyi entity type be paired with a renderer typed for HoyiEntity.
		event.registerEntityRenderer((EntityType) TouhouLittleMaidPersonality.HOYI.get(), HoyiRenderer::new);
	}
}
