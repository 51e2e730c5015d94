// Stand-in for a baked model part (nothing is drawn, so no cubes are kept).
package net.minecraft.client.model.geom;

public class ModelPart {
}
