// Stand-in for NeoForge's living-entity render events (posted around drawing an entity; nothing is drawn here).
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

public class RenderLivingEvent<T extends LivingEntity, M> extends Event {
    private final T entity;
    private final float partialTick;

    /**
     * The pose stack is ignored here; NeoForge's event keeps it for getPoseStack.
     */
    public RenderLivingEvent(T entity, float partialTick, PoseStack poseStack) {
        this.entity = entity;
        this.partialTick = partialTick;
    }

    public T getEntity() {
        return entity;
    }

    public float getPartialTick() {
        return partialTick;
    }

    public static class Post<T extends LivingEntity, M> extends RenderLivingEvent<T, M> {
        public Post(T entity, float partialTick, PoseStack poseStack) {
            super(entity, partialTick, poseStack);
        }
    }
}
