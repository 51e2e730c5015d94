/*
 * Checks the spring fan in a started game: releasing it shoots one petal for one arrow, an arrow
 * added for a mob holding it is swapped for a petal at the same speed, a frost petal hurts and
 * slows, and a maid's sakura petal does not steer toward her owner or another maid. The tests
 * share the level, game and spawnMaid helpers of StartedGame.
 */
package cn.ixvemex.touhou_little_maid_personality.chunhua;

import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The spring fan and its petal arrows. */
class ChunhuaTest extends StartedGame {
    private List<ChunhuaArrowEntity> petals() {
        // Scans the whole level on each call, so it sees petals added since an earlier call.
        return level.getAllEntities().stream().filter(ChunhuaArrowEntity.class::isInstance).map(ChunhuaArrowEntity.class::cast).toList();
    }

    @Test
    void aPlayerLettingGoOfTheFanShootsAPetalForAnArrow() {
        ServerPlayer player = game.login("Player");
        ItemStack fan = new ItemStack(TouhouLittleMaidPersonality.CHUNHUA_FAN.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, fan);
        player.getInventory().add(new ItemStack(Items.ARROW, 2));
        // The last argument is 72000 - 20 = 71980; the test expects that count to give a fully
        // drawn shot, checked below as a speed above 5.
        fan.getItem().m_5551_(fan, level, player, 72000 - 20);
        assertEquals(1, petals().size());
        assertTrue(petals().get(0).m_19749_() == player && petals().get(0).getDeltaMovement().length() > 5.0D, "fully drawn");
        // Two arrows were added, so one left shows exactly one was consumed.
        assertEquals(1, player.getInventory().countItem(Items.ARROW), "one arrow is used up");
    }

    @Test
    void anArrowFromAMobHoldingTheFanBecomesAPetal() {
        EntityMaid maid = spawnMaid(null, 0, 64, 0);
        maid.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(TouhouLittleMaidPersonality.CHUNHUA_FAN.get()));
        Arrow arrow = new Arrow(EntityType.ARROW, level);
        arrow.setOwner(maid);
        arrow.setDeltaMovement(new Vec3(1.0D, 0.0D, 0.0D));
        level.addFreshEntity(arrow);
        assertTrue(level.getAllEntities().stream().noneMatch(Arrow.class::isInstance), "the arrow is not added");
        assertEquals(1, petals().size());
        assertEquals(1.0D, petals().get(0).getDeltaMovement().length(), 1.0E-6, "the petal flies as the arrow would have");
    }

    @Test
    void aFrostPetalSlowsWhatItHits() {
        EntityMaid shooter = spawnMaid(null, 0, 64, 0);
        ServerPlayer target = game.login("Target");
        target.setPos(5.0D, 64.0D, 0.0D);
        ChunhuaArrowEntity petal = ChunhuaArrowType.FROST.create(level, shooter);
        petal.setPos(3.0D, 65.0D, 0.0D);
        petal.setDeltaMovement(new Vec3(1.0D, 0.0D, 0.0D));
        level.addFreshEntity(petal);
        // The petal starts at x = 3 and moves 1 per tick toward the target at x = 5, so three
        // ticks give it time to reach her.
        game.tick(3);
        assertTrue(target.getHealth() < target.getMaxHealth(), "it hurts");
        assertTrue(target.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
    }

    @Test
    void aMaidsPetalDoesNotHomeOnHerOwnerOrAnotherMaid() {
        ServerPlayer owner = game.login("Owner");
        owner.setPos(8.0D, 64.0D, 4.0D);
        EntityMaid shooter = spawnMaid(owner, 0, 64, 0);
        spawnMaid(null, 8, 64, -6);
        ChunhuaArrowEntity petal = ChunhuaArrowType.SAKURA.create(level, shooter);
        petal.setPos(1.0D, 65.0D, 0.0D);
        petal.setDeltaMovement(new Vec3(1.0D, 0.0D, 0.0D));
        level.addFreshEntity(petal);
        // The owner at z = 4 and the other maid at z = -6 lie on either side of the petal's path
        // along x, so any homing would show as z motion within these 15 ticks.
        game.tick(15);
        assertEquals(0.0D, petal.getDeltaMovement().z, 1.0E-9, "it keeps its line");
    }
}
