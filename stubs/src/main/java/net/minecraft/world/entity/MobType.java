// Stand-in for Minecraft's 1.20 mob kinds.
package net.minecraft.world.entity;

/**
 * Only three kinds exist here; vanilla also has illager and water.
 */
public final class MobType {
    public static final MobType UNDEFINED = new MobType();
    public static final MobType UNDEAD = new MobType();
    public static final MobType ARTHROPOD = new MobType();
    public static final MobType f_21641_ = UNDEAD;
    public static final MobType f_21642_ = ARTHROPOD;

    private MobType() {
    }
}
