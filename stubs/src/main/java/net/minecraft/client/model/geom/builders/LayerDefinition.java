// Stand-in for a model layer's definition: a mesh on a texture of a given size.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

public class LayerDefinition {
    private LayerDefinition() {
    }

    public static LayerDefinition create(MeshDefinition mesh, int textureWidth, int textureHeight) {
        // The mesh and texture size are dropped here; the game keeps them for baking.
        return new LayerDefinition();
    }

    public static LayerDefinition m_171565_(MeshDefinition mesh, int textureWidth, int textureHeight) {
        return create(mesh, textureWidth, textureHeight);
    }

    public ModelPart bakeRoot() {
        return new ModelPart();
    }
}
