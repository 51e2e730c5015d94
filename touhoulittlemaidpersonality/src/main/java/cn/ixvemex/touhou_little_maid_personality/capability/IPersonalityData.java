/*
 * Contract for a maid's personality state: two integer rolls, an optional owner UUID, and
 * conversion to and from a CompoundTag for saving.
 */
package cn.ixvemex.touhou_little_maid_personality.capability;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public interface IPersonalityData {
    int getFirstRoll();
    int getSecondRoll();
    void setRolls(int first, int second);

    /** 锁主 UUID，可为 null。 */
    UUID getLockedOwner();
    void setLockedOwner(UUID owner);

    CompoundTag serializeNBT();
    void deserializeNBT(CompoundTag nbt);
}
