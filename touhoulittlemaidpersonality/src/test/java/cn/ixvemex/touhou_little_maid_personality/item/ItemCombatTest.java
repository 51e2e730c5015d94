/*
 * Checks the mod's weapons and two anvil combinations. One helper spawns a mob at a chosen z.
 * Another runs a full anvil cycle and returns what the player receives, paid for from the player's
 * experience level: open the menu, fill both input slots, build the result, take it. The tests
 * cover:
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.springflower.SpringFlowerArrowEntity;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Weapons, and what the anvil makes of items with the hammer or the eternal core. */
class ItemCombatTest extends StartedGame {
    /**
     * Creates the mob at (0, 0, z) in the shared level; z is the only coordinate callers choose.
     */
    private <T extends LivingEntity> T spawn(EntityType<T> type, double z) {
        T mob = type.create(level);
        mob.setPos(0, 0, z);
        level.addFreshEntity(mob);
        return mob;
    }

    /**
     * The menu is opened on the player before the slots are filled, so the level cost falls on
     * that player. The right slot always holds a single item. The tests read an empty returned
     * stack as the anvil offering nothing.
     */
    private static ItemStack anvil(ServerPlayer player, ItemStack left, Item right) {
        AnvilMenu anvil = new AnvilMenu(player.nextContainerId(), player.getInventory());
        player.openMenu(anvil);
        anvil.getSlot(0).set(left);
        anvil.getSlot(1).set(new ItemStack(right));
        anvil.createResult();
        return anvil.takeResult();
    }

    @Test
    void inflatableHammerHitsAMaidWithoutHurtingHer() {
        ServerPlayer player = game.login("Player");
        EntityMaid maid = spawnMaid(player, 0, 0, 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(TouhouLittleMaidPersonality.INFLATABLE_HAMMER.get()));
        // player.attack runs the melee hit on the server maid, and hurtTime is read at once,
        // before any tick can lower it.
        player.attack(maid);
        assertEquals(10, maid.hurtTime, "the hit lands");
        game.tick(1);
        assertEquals(0, maid.invulnerableTime, "and leaves no invulnerability");
        assertEquals(maid.getMaxHealth(), maid.getHealth());
    }

    @Test
    void anItemMarkedWithTheHammerCannotHitAMaid() {
        ServerPlayer player = game.login("Player");
        // Starting at exactly 1 level means the marking can be paid, and finding 1 level after the
        // take means the cost came back.
        player.experienceLevel = 1;
        ItemStack marked = anvil(player, new ItemStack(Items.GOLDEN_SWORD), TouhouLittleMaidPersonality.INFLATABLE_HAMMER.get());
        assertTrue(marked.is(Items.GOLDEN_SWORD));
        assertEquals(1, player.experienceLevel, "the level paid is given back");
        // The second pass uses a copy, so the marked stack itself stays free for the attack below.
        assertTrue(anvil(player, marked.copy(), TouhouLittleMaidPersonality.INFLATABLE_HAMMER.get()).isEmpty(),
                "a marked item is not offered another paid strike");

        EntityMaid maid = spawnMaid(player, 0, 0, 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, marked);
        player.attack(maid);
        // hurtTime 0, against the 10 the hammer itself gives, shows the marked sword's hit did not
        // land at all.
        assertEquals(0, maid.hurtTime);
        assertEquals(maid.getMaxHealth(), maid.getHealth());
    }

    @Test
    void eternalCoreMakesOneUnbreakableCopyForThirtyLevels() {
        ServerPlayer player = game.login("Player");
        // Thirty levels is the full cost, so the level drops to 0 after the take.
        player.experienceLevel = 30;
        Item spear = TouhouLittleMaidPersonality.JADE_SPEAR.get();
        ItemStack out = anvil(player, new ItemStack(spear), TouhouLittleMaidPersonality.ETERNAL_CORE.get());
        assertTrue(out.is(spear));
        assertEquals(0, player.experienceLevel);
        player.setItemInHand(InteractionHand.MAIN_HAND, out);
        // The wear is read from the very stack held during the hit, so any damage from the swing
        // would show as a non-zero value.
        player.attack(spawn(EntityType.CREEPER, 1));
        assertEquals(0, out.getDamageValue(), "the copy takes no wear");
    }

    @Test
    void jadeSpearHeldReachesTwoFartherAndItsHitWeakensTheTarget() {
        ServerPlayer player = game.login("Player");
        Creeper creeper = spawn(EntityType.CREEPER, 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(TouhouLittleMaidPersonality.JADE_SPEAR.get()));
        // One tick lets the newly held spear's attribute apply: the reach read is 5.0, two more
        // than the 3.0 a player has by default.
        game.tick(1);
        assertEquals(5.0D, player.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE));
        player.attack(creeper);
        // The duration is read straight after the hit, before any tick shortens it: 100 ticks,
        // five seconds.
        assertEquals(100, creeper.getEffect(MobEffects.WEAKNESS).getDuration());
    }

    @Test
    void springFlowerDrawnAndReleasedShootsAPetalThatHits() {
        ServerPlayer player = game.login("Player");
        Creeper creeper = spawn(EntityType.CREEPER, 5);
        // Two arrows in slot 1 let the test see that exactly one is spent, since the count drops
        // from 2 to 1.
        player.getInventory().items.set(1, new ItemStack(Items.ARROW, 2));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(TouhouLittleMaidPersonality.SPRING_FLOWER.get()));
        player.useItem(InteractionHand.MAIN_HAND);
        // After 14 ticks of drawing, isUsingItem shows the draw is still held when
        // releaseUsingItem is called.
        game.tick(14);
        assertTrue(player.isUsingItem());
        player.releaseUsingItem();
        assertTrue(level.getAllEntities().stream().anyMatch(e -> e instanceof SpringFlowerArrowEntity));
        assertEquals(1, player.getInventory().items.get(1).getCount(), "one arrow is used");

        // One tick lets the arrow reach the creeper, spawned 5 blocks along z. The creeper's last
        // attacker being the player shows the arrow carries its shooter.
        game.tick(1);
        assertTrue(creeper.getHealth() < creeper.getMaxHealth());
        assertEquals(player, creeper.getLastHurtByMob());
    }
}
