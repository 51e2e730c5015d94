// Stand-in for Minecraft's synced value types (only those the mod names).
package net.minecraft.network.syncher;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() {
    };

    private EntityDataSerializers() {
    }

    public static final EntityDataSerializer<Integer> f_135028_ = INT;
}
