/*
 * Measures maid combat effects that run without Iron's Spellbooks by how much health a zombie
 * loses. The bauble tests spawn an unequipped maid and an equipped one five blocks apart on z,
 * each with her own zombie one block along x. Both hits then run under the same conditions, and
 * the expected value is a ratio or a sum against the plain hit. Other tests seed the maid's
 * persistent data directly through TlmpTags, set rolls for hidden personalities, or let an arrow
 * fly across ticks. lost gives the damage taken since spawn.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidEffects;
import cn.ixvemex.touhou_little_maid_personality.util.TlmpTags;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What a maid's trinkets, hidden personality and staff do in a fight, as far as it runs without Iron's Spellbooks. */
class MaidCombatFeaturesTest extends StartedGame {
    /**
     * first becomes the first personality roll and the second roll is 0; z spaces maids apart so
     * each fights only her own zombie.
     */
    private EntityMaid maidWithRolls(int first, double z) {
        EntityMaid maid = spawnMaid(null, 0, 64, z);
        PersonalityCapabilities.orNull(maid).setRolls(first, 0);
        return maid;
    }

    private Zombie zombieAt(double x, double z) {
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(x, 64, z);
        level.addFreshEntity(zombie);
        return zombie;
    }

    private static float lost(Zombie zombie) {
        return zombie.getMaxHealth() - zombie.getHealth();
    }

    @Test
    void aMaidWearingTheBloodyButcherHitsMobsHarder() {
        EntityMaid plain = maidWithRolls(0, 0);
        EntityMaid butcher = maidWithRolls(0, 5);
        butcher.getMaidBauble().setStackInSlot(0, new ItemStack(BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("touhou_little_maid_personality", "bloody_butcher"))));
        Zombie first = zombieAt(1, 0);
        Zombie second = zombieAt(1, 5);
        plain.doHurtTarget(first);
        butcher.doHurtTarget(second);
        // The butcher's hit must be 1.3 times the plain maid's hit on an identical zombie.
        assertEquals(lost(first) * 1.3F, lost(second), 1.0E-4F);
    }

    private static EntityMaid wearing(EntityMaid maid, int slot, String trinket) {
        maid.getMaidBauble().setStackInSlot(slot, new ItemStack(BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("touhou_little_maid_personality", trinket))));
        return maid;
    }

    @Test
    void aMaidsRedStoneHitsForThreeMoreThanHerBlow() {
        EntityMaid plain = maidWithRolls(0, 0);
        EntityMaid stone = wearing(maidWithRolls(0, 5), 0, "red_stone_of_aja");
        Zombie first = zombieAt(1, 0);
        Zombie second = zombieAt(1, 5);
        plain.doHurtTarget(first);
        stone.doHurtTarget(second);
        // The red stone adds a flat 3 to whatever her plain blow deals.
        assertEquals(lost(first) + 3.0F, lost(second), 1.0E-4F);
    }

    @Test
    void aDaydreamingMaidSpendsTheDreamPointsHerBaubleGathered() {
        EntityMaid dreamer = wearing(maidWithRolls(5, 0), 0, "daydream");
        // Three dream points are planted as though the bauble had gathered them; a single hit must
        // spend all of them.
        TlmpTags.putInt(dreamer.getPersistentData(), "TlmpDreamPoints", 3);
        Zombie zombie = zombieAt(1, 0);
        dreamer.doHurtTarget(zombie);
        assertEquals(0, TlmpTags.getInt(dreamer.getPersistentData(), "TlmpDreamPoints"));
        // Amplifier 2 is the third stack, since amplifiers count from 0.
        assertEquals(2, zombie.m_21124_(MaidEffects.FROSTBITE.get()).getAmplifier(), "three points, three frostbite stacks");
    }

    @Test
    void aMaidWearingTheNextStepStrikesWithYandereMagicByHerKillStacks() {
        EntityMaid maid = maidWithRolls(0, 0);
        maid.getMaidBauble().setStackInSlot(0, new ItemStack(TouhouLittleMaidPersonality.NEXT_STEP.get()));
        TlmpTags.putInt(maid.getPersistentData(), "TlmpNextStepMaidStacks", 10);
        // The expiry is set 200 ticks ahead, so the ten stacks are still live when she strikes.
        TlmpTags.putLong(maid.getPersistentData(), "TlmpNextStepMaidUntil", level.getGameTime() + 200);
        Zombie zombie = zombieAt(1, 0);
        List<DamageSource> hits = new ArrayList<>();
        // Collects every damage source that reaches this zombie, so the yandere_magic hit can be
        // told apart from her melee blow.
        NeoForge.EVENT_BUS.addListener(LivingDamageEvent.Post.class, e -> {
            if (e.getEntity() == zombie) {
                hits.add(e.getContainer().getSource());
            }
        });
        maid.doHurtTarget(zombie);
        assertTrue(hits.stream().anyMatch(hit -> hit.is(ResourceKey.create(Registries.DAMAGE_TYPE,
                ResourceLocation.fromNamespaceAndPath(TouhouLittleMaidPersonality.MOD_ID, "yandere_magic")))));
        // Her blow of 2 plus ten stacks at 1 each gives 12 lost health.
        assertEquals(12.0F, lost(zombie), "her hit of 2, then ten stacks strike ten more");
    }

    @Test
    void aSaintMaidWithTheRenStaffAnointsThoseNearWhoseHitsThenBurnTheUndead() {
        ServerPlayer owner = game.login("Owner");
        // The owner stands two blocks from the saint maid, and the zombie later stands one block
        // beyond him at x 3.
        owner.setPos(2, 64, 0);
        EntityMaid saint = maidWithRolls(51, 0);
        saint.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(TouhouLittleMaidPersonality.REN_ZHI_ZHANG.get()));
        // Twenty ticks give the Ren staff time to put ANOINTED on the nearby owner.
        game.tick(20);
        assertTrue(owner.getActiveEffects().stream().anyMatch(e -> e.getEffect().value() == MaidEffects.ANOINTED.get()));

        Zombie zombie = zombieAt(3, 0);
        owner.attack(zombie);
        // A hit of 2 plus 0.45 × 2 of magic damage on the undead gives 2.9.
        assertEquals(2.0F * 1.45F, lost(zombie), 1.0E-4F, "a hit of 2 is followed by 45% magic damage on the undead");
    }

    @Test
    void aNatureMaidsArrowsHitHalfAgainAsHardWithoutIronsSpellbooks() {
        EntityMaid maid = maidWithRolls(53, 0);
        Zombie target = zombieAt(4, 0);
        // The arrow starts at x 2 and moves 2 blocks a tick along x without gravity, so it reaches
        // the zombie at x 4 within the 3 ticks. Vanilla scales the arrow's base damage of 2 by its
        // speed of 2 to get 4, and the nature maid's 1.5 turns that into 6.
        Arrow arrow = new Arrow(level, maid, new ItemStack(Items.ARROW), ItemStack.EMPTY);
        arrow.setPos(2, 64.5, 0);
        arrow.setNoGravity(true);
        arrow.setDeltaMovement(new Vec3(2, 0, 0));
        level.addFreshEntity(arrow);
        game.tick(3);
        assertEquals(4 * 1.5F, lost(target), "an arrow of 4 damage deals 6");
    }
}
