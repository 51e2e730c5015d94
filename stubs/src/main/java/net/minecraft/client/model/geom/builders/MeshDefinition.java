// Stand-in for a model's mesh (the part tree is not kept: nothing is drawn).
package net.minecraft.client.model.geom.builders;

public class MeshDefinition {
}
