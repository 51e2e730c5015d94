/*
 * Renderer for the chunhua arrow entity that reports the vanilla arrow texture and answers false
 * from m_5523_ for every arrow, whatever the frustum or position.
 */
package cn.ixvemex.touhou_little_maid_personality.chunhua.client;

import cn.ixvemex.touhou_little_maid_personality.chunhua.ChunhuaArrowEntity;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class ChunhuaArrowRenderer extends EntityRenderer<ChunhuaArrowEntity> {
    /**
     * No namespace is given, so this resolves under the default minecraft namespace.
     */
    private static final ResourceLocation TEXTURE = new ResourceLocation("textures/entity/projectiles/arrow.png");

    public ChunhuaArrowRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public boolean m_5523_(ChunhuaArrowEntity entity, Frustum frustum, double x, double y, double z) {
        // Neither the entity nor the coordinates are consulted.
        return false;
    }

    @Override
    public ResourceLocation m_5478_(ChunhuaArrowEntity entity) {
        return TEXTURE;
    }
}
