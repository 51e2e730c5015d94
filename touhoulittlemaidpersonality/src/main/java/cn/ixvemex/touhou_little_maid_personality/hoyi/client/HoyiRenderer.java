/*
 * Draws every HoyiEntity with a player-shaped model baked from HoyiClient.HOYI_LAYER, one fixed
 * texture and a shadow of radius 0.5, and does not vary either by entity state.
 */
package cn.ixvemex.touhou_little_maid_personality.hoyi.client;

import cn.ixvemex.touhou_little_maid_personality.hoyi.HoyiEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class HoyiRenderer extends MobRenderer<HoyiEntity, PlayerModel<HoyiEntity>> {

	private static final ResourceLocation TEXTURE =
			ResourceLocation.fromNamespaceAndPath("touhou_little_maid_personality", "textures/entity/hoyi.png");

	private static final float SHADOW_RADIUS = 0.5F;

	public HoyiRenderer(EntityRendererProvider.Context context) {
		// Baking relies on HoyiClient having registered a definition for HOYI_LAYER during layer
		// registration.
		super(context, new PlayerModel<>(context.m_174023_(HoyiClient.HOYI_LAYER), false), SHADOW_RADIUS);
	}

	@Override
	public ResourceLocation m_5478_(HoyiEntity entity) {
		// Each instance gets the same texture whatever its state.
		return TEXTURE;
	}
}
