// Stand-in for Minecraft's thrown snowball.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Hitting anything does nothing here; a real snowball breaks.
 */
public class Snowball extends Projectile {
    public Snowball(EntityType<? extends Snowball> type, Level level) {
        super(type, level);
    }
}
