// Stand-in for Minecraft's loot pool entry.
package net.minecraft.world.level.storage.loot.entries;

public abstract class LootPoolEntryContainer {

    /** Builds an entry. */
    public abstract static class Builder {
        public abstract LootPoolEntryContainer build();
    }
}
