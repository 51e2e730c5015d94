/*
 * Gives the petal arrow entity a client renderer that draws nothing, so petals fly without a
 * visible model.
 */
package cn.ixvemex.touhou_little_maid_personality.springflower.client;

import cn.ixvemex.touhou_little_maid_personality.springflower.SpringFlowerArrowEntity;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** 无可见模型的实体渲染器（客户端注册见 {@link SpringFlowerClient}）；shouldRender=false 故不会被调用。 */
public class SpringFlowerArrowRenderer extends EntityRenderer<SpringFlowerArrowEntity> {

    /**
     * Parsed without a namespace, so it resolves to the minecraft namespace. getTextureLocation
     * must return a value, but nothing here draws with it.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.parse("textures/entity/projectiles/arrow.png");

    public SpringFlowerArrowRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public boolean shouldRender(SpringFlowerArrowEntity arrow, Frustum camera, double camX, double camY, double camZ) {
        return false;
    }

    @Override
    public ResourceLocation getTextureLocation(SpringFlowerArrowEntity arrow) {
        return TEXTURE;
    }
}
