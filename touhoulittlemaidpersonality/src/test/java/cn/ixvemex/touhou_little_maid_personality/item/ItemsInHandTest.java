/*
 * Checks items that act when used in the air: the mooncake, mystery gift, nameless thing, beta
 * capsule wand and eternal potato. It also checks the handbook and rubber baton doing nothing when
 * their partner mods are absent, and one test checks the lunar calendar directly. The use helper
 * logs the shared player in the first time it is needed, so a test that never sets it still gets a
 * player. carried reads the main inventory by slot; slot 1 is where the gift and trinket tests
 * expect their reward to land.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.integration.LootTrinketMaidBauble;
import cn.ixvemex.touhou_little_maid_personality.mooncake.LunarCalendar;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.ForgeMod;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Items a player uses in the air, or holds use on. */
class ItemsInHandTest extends StartedGame {
    /**
     * Null until a test or use logs in; JUnit's default lifecycle builds a new instance for each
     * test, so it starts null every time.
     */
    private ServerPlayer player;

    /**
     * Returns the main-hand stack after the use begins; for held items such as the wand and
     * potato, this is the stack whose wear and uses the later asserts follow.
     */
    private ItemStack use(Item item) {
        if (player == null) {
            player = game.login("Player");
        }
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        player.useItem(InteractionHand.MAIN_HAND);
        return player.getMainHandItem();
    }

    private ItemStack carried(int slot) {
        return player.getInventory().items.get(slot);
    }

    @Test
    void mooncakeEndsInOneOfItsThreeOutcomes() {
        player = game.login("Player");
        // Food 10 and health 10 both sit below their maximum of 20. The good and sweet outcomes
        // therefore show as a rise to 20, and the iron outcome as a drop below 10.
        player.getFoodData().setFoodLevel(10);
        player.setHealth(10.0F);
        use(TouhouLittleMaidPersonality.MOONCAKE.get());
        // After 33 ticks of eating, the last shown message's key names the outcome, and the switch
        // accepts any one of the three keys.
        game.tick(33);
        String outcome = player.shownMessages().get(player.shownMessages().size() - 1).key();
        switch (outcome) {
            case "message.touhou_little_maid_personality.mooncake.good" -> assertEquals(20.0F, player.getHealth());
            case "message.touhou_little_maid_personality.mooncake.sweet" -> {
                assertEquals(20, player.getFoodData().getFoodLevel());
                assertEquals(20.0F, player.getFoodData().getSaturationLevel());
            }
            // Any key other than the first two must be the iron one, and that outcome must leave
            // health below 10.
            default -> {
                assertEquals("message.touhou_little_maid_personality.mooncake.iron", outcome);
                assertTrue(player.getHealth() < 10.0F);
            }
        }
        assertTrue(player.getMainHandItem().isEmpty());
    }

    @Test
    void mysteryGiftGivesTheRewardOfTheDay() {
        // The expected gift follows the real current date through the same LunarCalendar checks,
        // mid-autumn first: on a day that is both, mooncake is expected.
        LocalDate today = LocalDate.now();
        assertTrue(use(TouhouLittleMaidPersonality.MYSTERY_GIFT.get()).isEmpty());
        Item expected = LunarCalendar.isMidAutumn(today) ? TouhouLittleMaidPersonality.MOONCAKE.get()
                : LunarCalendar.isChristmas(today) ? Items.COOKIE : Items.CAKE;
        assertTrue(carried(1).is(expected), "an ordinary day gives a cake: " + carried(1));
    }

    @Test
    void lunarCalendarFindsMidAutumnAndChristmas() {
        // A month and day that is mid-autumn in one year is not mid-autumn in the next, so the
        // check follows the lunar calendar rather than a fixed date; isFestivalDay counts
        // Christmas Day but not its eve.
        assertTrue(LunarCalendar.isMidAutumn(LocalDate.of(2024, 9, 17)));
        assertTrue(LunarCalendar.isMidAutumn(LocalDate.of(2025, 10, 6)));
        assertFalse(LunarCalendar.isMidAutumn(LocalDate.of(2025, 9, 17)));
        assertTrue(LunarCalendar.isFestivalDay(LocalDate.of(2030, 12, 25)));
        assertFalse(LunarCalendar.isFestivalDay(LocalDate.of(2030, 12, 24)));
    }

    @Test
    void namelessThingTurnsIntoARegisteredTrinket() {
        assertTrue(use(TouhouLittleMaidPersonality.NAMELESS_THING.get()).isEmpty());
        // The trinket is matched only by its registry path against the names in
        // LootTrinketMaidBauble.TRINKETS, and the path doubles as the failure message.
        String trinket = BuiltInRegistries.ITEM.getKey(carried(1).getItem()).getPath();
        assertTrue(List.of(LootTrinketMaidBauble.TRINKETS).contains(trinket), trinket);
    }

    @Test
    void betaCapsuleWandHeldFortyTicksBoostsThePlayerUntilTheDurationEnds() {
        ItemStack wand = use(TouhouLittleMaidPersonality.BETA_CAPSULE_WAND.get());
        // At 39 ticks there is still no boost; one more tick, 40 in all, brings speed at amplifier
        // 1 and a step height addition value of 1.5, and costs the wand one point of wear.
        game.tick(39);
        assertFalse(player.hasEffect(MobEffects.MOVEMENT_SPEED));
        game.tick(1);
        assertEquals(1, player.getEffect(MobEffects.MOVEMENT_SPEED).getAmplifier());
        assertEquals(1.5D, player.m_21133_(ForgeMod.STEP_HEIGHT_ADDITION.get()));
        assertEquals(1, wand.getDamageValue());

        // 3600 more ticks, three minutes, take the step bonus back to 0 and end the speed effect,
        // so the two end together.
        game.tick(3600);
        assertEquals(0.0D, player.m_21133_(ForgeMod.STEP_HEIGHT_ADDITION.get()));
        assertFalse(player.hasEffect(MobEffects.MOVEMENT_SPEED));
    }

    @Test
    void eternalPotatoIsEatenButKeptAndRegainsItsUses() {
        // One bite of 16 ticks leaves the same stack object in hand, gives resistance at amplifier
        // 2, and leaves 2 uses, so a fresh potato holds 3.
        ItemStack potato = use(TouhouLittleMaidPersonality.ETERNAL_ENCHANTED_GOLDEN_POTATO.get());
        game.tick(16);
        assertSame(potato, player.getMainHandItem());
        assertEquals(2, player.getEffect(MobEffects.DAMAGE_RESISTANCE).getAmplifier());
        assertEquals(2, EternalEnchantedGoldenPotatoItem.remainingUses(potato));
        // Each further bite is started anew with useItem; two of them spend the last 2 uses, 2 - 2
        // = 0.
        for (int bite = 0; bite < 2; bite++) {
            player.useItem(InteractionHand.MAIN_HAND);
            game.tick(16);
        }
        assertEquals(0, EternalEnchantedGoldenPotatoItem.remainingUses(potato));

        // The count is read from the same stack still in hand, so the use comes back while the
        // potato sits in the player's hand.
        game.tick(3600);
        assertEquals(1, EternalEnchantedGoldenPotatoItem.remainingUses(potato), "one use comes back every 3600 ticks");
    }

    @Test
    void withoutTheBookAndSpellModsTheHandbookAndBatonDoNothing() {
        player = game.login("Player");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(TouhouLittleMaidPersonality.FROM_ZERO_HANDBOOK.get()));
        assertEquals(InteractionResult.PASS, player.useItem(InteractionHand.MAIN_HAND).getResult());
        assertEquals(1, player.getMainHandItem().getCount());

        // Wool goes in the off hand and a bottle in slot 1 before the baton is used; slot 1 still
        // holding one bottle shows nothing was taken.
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.WHITE_WOOL));
        player.getInventory().items.set(1, new ItemStack(Items.GLASS_BOTTLE));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(TouhouLittleMaidPersonality.RUBBER_BATON.get()));
        assertEquals(InteractionResult.PASS, player.useItem(InteractionHand.MAIN_HAND).getResult());
        assertEquals(1, player.getMainHandItem().getCount());
        assertEquals(1, carried(1).getCount());
    }
}
