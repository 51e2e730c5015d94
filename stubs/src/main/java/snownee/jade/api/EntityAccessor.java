// Stand-in for what Jade knows of the entity looked at.
package snownee.jade.api;

import net.minecraft.world.entity.Entity;

public interface EntityAccessor {
    Entity getEntity();
}
