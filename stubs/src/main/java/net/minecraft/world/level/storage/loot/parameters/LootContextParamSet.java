// Stand-in for Minecraft's set of values a kind of loot roll needs.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public final class LootContextParamSet {
    private final Set<LootContextParam<?>> required;

    LootContextParamSet(Set<LootContextParam<?>> required) {
        this.required = required;
    }

    public Set<LootContextParam<?>> getRequired() {
        return required;
    }
}
