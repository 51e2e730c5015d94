// Stand-in for the maid mod's attack list: the group of each entity type id.
package com.github.tartaricacid.touhoulittlemaid.entity.data.inner;

import com.github.tartaricacid.touhoulittlemaid.entity.misc.MonsterType;
import net.minecraft.resources.ResourceLocation;

import java.util.HashMap;
import java.util.Map;

public final class AttackListData {
    private final Map<ResourceLocation, MonsterType> groups = new HashMap<>();

    public static AttackListData empty() {
        return new AttackListData();
    }

    public Map<ResourceLocation, MonsterType> attackGroups() {
        return groups;
    }
}
