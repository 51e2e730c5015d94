/*
 * Defines what a migration provider supplies: an id and a data version, an entity filter that
 * defaults to maids, and export and import of its own compound section.
 */
package cn.ixvemex.touhou_little_maid_personality.api.migration;

import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

public interface IMaidMigrationProvider {

    String getProviderId();

    int getDataVersion();

    default boolean appliesTo(Entity entity) {
        return TouhouLittleMaidPersonality.isMaid(entity);
    }

    CompoundTag exportMaid(Entity entity);

    boolean importMaid(Entity entity, CompoundTag data);
}
