// Stand-in for Minecraft's values of one loot roll: the level it rolls in.
package net.minecraft.world.level.storage.loot;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

import java.util.HashMap;
import java.util.Map;

public class LootParams {
    private final ServerLevel level;

    /**
     * The parameter values are dropped, so only the level can be read back, unlike Minecraft's
     * LootParams, which keeps them.
     */
    private LootParams(ServerLevel level, Map<LootContextParam<?>, Object> params) {
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();

        public Builder(ServerLevel level) {
            this.level = level;
        }

        public <T> Builder withParameter(LootContextParam<T> param, T value) {
            params.put(param, value);
            return this;
        }

        /** Checks that the kind of roll has every value it needs. */
        public LootParams create(LootContextParamSet set) {
            for (LootContextParam<?> required : set.getRequired()) {
                if (!params.containsKey(required)) {
                    throw new IllegalArgumentException("Missing required loot parameter " + required);
                }
            }
            return new LootParams(level, params);
        }
    }
}
