// Stand-in for the player-shaped model (nothing is drawn).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> {
    public PlayerModel(ModelPart root, boolean slim) {
    }

    /**
     * Returns an empty mesh, unlike the game's player body parts.
     */
    public static MeshDefinition createMesh(CubeDeformation deformation, boolean slim) {
        return new MeshDefinition();
    }

    public static MeshDefinition m_170825_(CubeDeformation deformation, boolean slim) {
        return createMesh(deformation, slim);
    }
}
