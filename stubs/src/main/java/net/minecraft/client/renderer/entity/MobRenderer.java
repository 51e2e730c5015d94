// Stand-in for a mob's model renderer (nothing is drawn).
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Mob;

public abstract class MobRenderer<T extends Mob, M> extends EntityRenderer<T> {
    /**
     * The model and shadow radius are dropped here, unlike Minecraft, which keeps both.
     */
    protected MobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
    }
}
