// Stand-in for a cube's inflation when a model mesh is built.
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
    public static final CubeDeformation NONE = new CubeDeformation(0.0F);
    public static final CubeDeformation f_171458_ = NONE;

    public CubeDeformation(float grow) {
    }
}
