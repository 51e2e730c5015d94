/*
 * Checks the fox wine chain from start to finish. Brushing a fox drops mysterious fur into the
 * world, with a cooldown between drops. The brewing registry turns an awkward potion plus fur into
 * fox wine. Drinking the wine applies the fox wine effect, leaves a glass bottle and sends a
 * nearby creeper away. Each test works in StartedGame's shared level and moves time on with
 * game.tick.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.foxwine.FoxWineFeature;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraftforge.common.brewing.BrewingRecipeRegistry;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Fur brushed off a fox, and the fox wine it makes. */
class FoxWineTest extends StartedGame {
    /**
     * Counts fur item entities in the whole level rather than in the player's inventory, since
     * brushing drops the fur into the world; the count is a running total, so later asserts expect
     * totals, not increments.
     */
    private long furOnTheGround() {
        return level.getAllEntities().stream().filter(e -> e instanceof ItemEntity item
                && item.getItem().is(TouhouLittleMaidPersonality.MYSTERIOUS_FUR.get())).count();
    }

    @Test
    void brushingAFoxGivesFurOncePerCooldown() {
        ServerPlayer player = game.login("Brusher");
        Fox fox = EntityType.FOX.create(level);
        level.addFreshEntity(fox);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BRUSH));
        // Both brushes come in the same tick, so the second one falls within the cooldown started
        // by the first.
        player.interactOn(fox, InteractionHand.MAIN_HAND);
        player.interactOn(fox, InteractionHand.MAIN_HAND);
        assertEquals(1, furOnTheGround(), "the second brush falls in the cooldown");

        // 600 ticks, thirty seconds at 20 ticks a second, must be enough to clear the cooldown; a
        // longer cooldown would leave the total at 1.
        game.tick(600);
        player.interactOn(fox, InteractionHand.MAIN_HAND);
        assertEquals(2, furOnTheGround());
    }

    @Test
    void aBrewingStandTurnsAnAwkwardPotionAndFurIntoFoxWine() {
        ItemStack fur = new ItemStack(TouhouLittleMaidPersonality.MYSTERIOUS_FUR.get());
        ItemStack awkward = PotionContents.createItemStack(Items.POTION, Potions.AWKWARD);
        assertTrue(BrewingRecipeRegistry.getOutput(awkward, fur).is(TouhouLittleMaidPersonality.FOX_WINE.get()));
        // Water plus fur gives an empty stack, so the recipe needs the awkward base and does not
        // fire on the fur alone.
        assertTrue(BrewingRecipeRegistry.getOutput(PotionContents.createItemStack(Items.POTION, Potions.WATER), fur).isEmpty());
    }

    @Test
    void drinkingFoxWineGivesTheEffectAndABottleAndCreepersFleeTheDrinker() {
        ServerPlayer player = game.login("Drinker");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(TouhouLittleMaidPersonality.FOX_WINE.get()));
        // useItem only starts drinking; 24 ticks must be enough to finish, or the effect and
        // bottle checks below fail.
        player.useItem(InteractionHand.MAIN_HAND);
        game.tick(24);
        assertTrue(player.m_21023_(FoxWineFeature.FOX_WINE.get()));
        // The used stack leaves the hand empty, and the bottle is looked for anywhere in the main
        // inventory list, not only in the hand slot.
        assertTrue(player.getMainHandItem().isEmpty());
        assertTrue(player.getInventory().items.stream().anyMatch(s -> s.is(Items.GLASS_BOTTLE)));

        // The creeper is placed at (3, 0, 0) after the effect is on and gets only three ticks to
        // react.
        Creeper creeper = EntityType.CREEPER.create(level);
        creeper.setPos(3, 0, 0);
        level.addFreshEntity(creeper);
        game.tick(3);
        assertTrue(creeper.distanceTo(player) > 4, "the creeper walks away from the drinker");
    }
}
