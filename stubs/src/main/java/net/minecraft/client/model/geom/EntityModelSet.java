// Stand-in for the set of registered model layers; baking a layer nobody registered fails, as in the game.
package net.minecraft.client.model.geom;

import net.minecraft.client.model.geom.builders.LayerDefinition;

import java.util.Map;

public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> layers;

    public EntityModelSet(Map<ModelLayerLocation, LayerDefinition> layers) {
        this.layers = Map.copyOf(layers);
    }

    public ModelPart bakeLayer(ModelLayerLocation layer) {
        LayerDefinition definition = layers.get(layer);
        if (definition == null) {
            throw new IllegalArgumentException("No model for layer " + layer);
        }
        return definition.bakeRoot();
    }
}
