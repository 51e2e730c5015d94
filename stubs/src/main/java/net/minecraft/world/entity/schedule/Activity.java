// Stand-in for Minecraft's brain activities (those the mod or the host names).
package net.minecraft.world.entity.schedule;

public class Activity {
    public static final Activity IDLE = new Activity("idle");
    public static final Activity REST = new Activity("rest");
    public static final Activity f_37982_ = REST;

    private final String name;

    private Activity(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
