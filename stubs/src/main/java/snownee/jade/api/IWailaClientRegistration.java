// Stand-in for Jade's client registration: tooltip components for entity classes, and client-only features.
package snownee.jade.api;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public interface IWailaClientRegistration {
    void registerEntityComponent(IEntityComponentProvider provider, Class<? extends Entity> entityClass);

    void markAsClientFeature(ResourceLocation uid);
}
