// Stand-in for the client's entity render dispatcher: it makes the registered renderers with the registered model
// layers, and hands out the renderer of an entity's type (nothing is drawn).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.world.entity.Entity;

import java.util.Map;

public class EntityRenderDispatcher {
    private Map<net.minecraft.world.entity.EntityType<?>, EntityRenderer<?>> renderers = Map.of();

    /** Bakes the layers and remakes every renderer, as on a resource reload. */
    public void reload(Map<ModelLayerLocation, LayerDefinition> layers) {
        renderers = EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context(new EntityModelSet(layers)));
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }
}
