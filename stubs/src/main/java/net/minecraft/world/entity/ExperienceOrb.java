// Stand-in for Minecraft's experience orb: the experience it carries.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/**
 * Unlike Minecraft's orb, this stub carries no experience value.
 */
public class ExperienceOrb extends Entity {

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }
}
