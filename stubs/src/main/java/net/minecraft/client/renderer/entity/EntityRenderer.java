// Stand-in for an entity's renderer (nothing is drawn). The readable members call their obfuscated twins, which
// hold the default, so a renderer may override either name.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    private static final ResourceLocation MISSING = ResourceLocation.fromNamespaceAndPath("minecraft", "missingno");

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    /** Whether the entity is drawn this frame: by default, when its box is in view. */
    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        // Unlike Minecraft, which first checks the entity's distance from the camera, this stub
        // never checks distance.
        return m_5523_(entity, frustum, camX, camY, camZ);
    }

    public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) {
        return frustum == null || frustum.isVisible(entity.getBoundingBox());
    }

    public void m_7392_(T entity, float yaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int light) {
    }

    public ResourceLocation getTextureLocation(T entity) {
        return m_5478_(entity);
    }

    public ResourceLocation m_5478_(T entity) {
        return MISSING;
    }
}
