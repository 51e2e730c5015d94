/*
 * Holds a maid's two personality rolls and optional owner UUID and converts them to and from a
 * tag. serializeNBT always stamps ROLL_VERSION. deserializeNBT restores each field, using defaults
 * for absent keys, then passes both rolls through PersonalityLogic.migrateLegacyId when the stored
 * version is older.
 */
package cn.ixvemex.touhou_little_maid_personality.capability;

import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class PersonalityData implements IPersonalityData {
    /**
     * 性格抽取数据版本。读取低于此版本的存档时，经 migrateLegacyId 记下旧数据一次（编号不再换算）。
     */
    public static final int ROLL_VERSION = 2;

    private static final String TAG_VERSION = "RollVersion";

    /**
     * -1 is both the value of a new instance and the value read back when a roll key is absent
     * from the tag.
     */
    private int firstRoll = -1;
    private int secondRoll = -1;
    private UUID lockedOwner;

    @Override public int getFirstRoll() { return firstRoll; }
    @Override public int getSecondRoll() { return secondRoll; }
    @Override public void setRolls(int first, int second) { this.firstRoll = first; this.secondRoll = second; }

    @Override public UUID getLockedOwner() { return lockedOwner; }
    @Override public void setLockedOwner(UUID owner) { this.lockedOwner = owner; }

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("FirstRoll", firstRoll);
        tag.m_128405_("SecondRoll", secondRoll);
        tag.m_128405_(TAG_VERSION, ROLL_VERSION);
        // The owner is written only when set; the read side checks for the key and restores null
        // otherwise, so an unlocked maid round-trips as null.
        if (lockedOwner != null) tag.m_128362_("LockedOwner", lockedOwner);
        return tag;
    }

    @Override
    public void deserializeNBT(CompoundTag tag) {
        this.firstRoll = tag.m_128441_("FirstRoll") ? tag.m_128451_("FirstRoll") : -1;
        this.secondRoll = tag.m_128441_("SecondRoll") ? tag.m_128451_("SecondRoll") : -1;
        this.lockedOwner = tag.m_128403_("LockedOwner") ? tag.m_128342_("LockedOwner") : null;
        // A missing RollVersion reads as 0, so tags written without a version are treated as
        // legacy and noted once; the next save stamps ROLL_VERSION, so a reload is not noted
        // twice.
        if (tag.m_128451_(TAG_VERSION) < ROLL_VERSION) {
            // This also runs on -1 when a roll key was absent.
            this.firstRoll = PersonalityLogic.migrateLegacyId(firstRoll);
            this.secondRoll = PersonalityLogic.migrateLegacyId(secondRoll);
        }
    }
}
