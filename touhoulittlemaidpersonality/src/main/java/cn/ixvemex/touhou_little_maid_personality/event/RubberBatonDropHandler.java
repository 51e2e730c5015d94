/*
 * Adds a Rubber Baton to a creeper's death drops on a 10% roll, only while the irons_spellbooks
 * mod is loaded. Guards return early for an absent mod, a canceled event, a non-creeper entity and
 * the m_5776_ check on the creeper's level. A passing roll appends a new item entity at the
 * creeper's coordinates to the event's drop list.
 */
package cn.ixvemex.touhou_little_maid_personality.event;

import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Rare chance for a creeper to drop a Rubber Baton on death.
 * Only active when Iron's Spellbooks is loaded.
 */
@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality")
public final class RubberBatonDropHandler {

    private static final float DROP_CHANCE = 0.10F;

    private RubberBatonDropHandler() {
    }

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!ModList.get().isLoaded("irons_spellbooks")) {
            return;
        }
        if (event.isCanceled()) {
            return;
        }
        if (!(event.getEntity() instanceof Creeper creeper)) {
            return;
        }
        if (creeper.m_9236_().m_5776_()) {
            return;
        }

        float roll = creeper.m_217043_().m_188501_();
        // Only rolls strictly below DROP_CHANCE go on: 0.05 adds the baton, while 0.10 or 0.73
        // returns here.
        if (roll >= DROP_CHANCE) {
            return;
        }

        ItemEntity drop = new ItemEntity(
                creeper.m_9236_(),
                creeper.m_20185_(),
                creeper.m_20186_(),
                creeper.m_20189_(),
                new ItemStack(TouhouLittleMaidPersonality.RUBBER_BATON.get()));
        drop.m_32060_();
        // The entity goes into the event's drop list instead of the world, so other drop listeners
        // still see it.
        event.getDrops().add(drop);
    }
}
