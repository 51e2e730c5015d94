// Stand-in for the maid mod's attack-list groups: how a maid treats an entity type.
package com.github.tartaricacid.touhoulittlemaid.entity.misc;

public enum MonsterType {
    FRIENDLY, NEUTRAL, HOSTILE;

    public String getSerializedName() {
        return name();
    }
}
