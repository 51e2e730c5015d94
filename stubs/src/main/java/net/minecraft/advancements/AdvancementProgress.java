// Stand-in for Minecraft's progress of one player on one advancement.
package net.minecraft.advancements;

public class AdvancementProgress {
    /**
     * A settable flag; Minecraft derives done from the criteria obtained.
     */
    private boolean done;

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }
}
