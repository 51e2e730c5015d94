// Stand-in for Minecraft's player abilities (creative mode flags).
package net.minecraft.world.entity.player;

public class Abilities {
    /** Creative: items are not used up. The readable and obfuscated names are set together. */
    public boolean instabuild;
    public boolean f_35937_;

    public void setInstabuild(boolean instabuild) {
        this.instabuild = instabuild;
        this.f_35937_ = instabuild;
    }
}
