/*
 * Tests that items worn in a Curios slot take effect: trinket passives and damage immunity, the
 * daydream sleep time, bracelet changes to the hits of the owner's maid, and the name knot passing
 * an effect on to a maid. It also covers the battle device taking in a dying maid, the glasses
 * label when Jade is absent, and the vow check that counts paranoid love only when it is worn. The
 * wear helper puts a new stack into the entity's curios and returns that same stack, so a test can
 * read its tag afterwards.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStats;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.SleepingTimeCheckEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;
import org.joml.Quaternionf;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** With Curios present (and Jade absent): what a player wears in a curio slot takes part in the jobs. */
class CuriosWithModsTest extends StartedGame {
    private static ItemStack wear(LivingEntity entity, Item item) {
        ItemStack stack = new ItemStack(item);
        CuriosApi.getCuriosHelper().curios(entity).add(stack);
        return stack;
    }

    @Test
    void trinketsWornAsCuriosGiveThePlayerTheirPassives() {
        ServerPlayer player = game.login("Owner");
        wear(player, LootTrinketFeature.item("the_ordinary"));
        game.tick(20);
        // After 20 ticks, the_ordinary's passive has brought the player's armor to 15.
        assertEquals(15.0D, player.getAttributeValue(Attributes.ARMOR));
    }

    @Test
    void trinketsWornAsCuriosTurnAsideTheDamageTheyGuardAgainst() {
        ServerPlayer player = game.login("Owner");
        wear(player, LootTrinketFeature.item("red_stone_of_aja"));
        float health = player.getHealth();
        // hurt returns false and health does not change, so the fire damage is refused outright
        // rather than reduced.
        assertFalse(player.hurt(level.damageSources().onFire(), 4F));
        assertEquals(health, player.getHealth());
    }

    @Test
    void theDaydreamTrinketLetsItsWearerSleepByDayUntilThatDaysDusk() {
        ServerPlayer player = game.login("Owner");
        wear(player, LootTrinketFeature.item("daydream"));
        // Day 3 at time 1000 is 3 * 24000 + 1000 = 73000. After the sleep check and the wake-up,
        // the time is 3 * 24000 + 12100 = 84100, the same day's dusk, and it does not fall back to
        // day 0.
        level.setDayTime(3 * 24_000L + 1_000L);
        MinecraftForge.EVENT_BUS.post(new SleepingTimeCheckEvent(player));
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerWakeUpEvent(player));
        assertEquals(3 * 24_000L + 12_100L, level.getDayTime(), "the days gone by are kept");
    }

    private Zombie zombie() {
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(2, 64, 0);
        level.addFreshEntity(zombie);
        return zombie;
    }

    @Test
    void braceletsWornAsCuriosChangeTheHitsOfTheOwnersMaid() {
        ServerPlayer owner = game.login("Owner");
        EntityMaid maid = spawnMaid(owner, 1, 64, 0);
        wear(owner, TouhouLittleMaidPersonality.RED_STRING_BRACELET.get());
        Zombie zombie = zombie();
        // The maid hits for 4 and the zombie, starting at 20, loses 7, so the red string adds 3.
        zombie.hurt(level.damageSources().mobAttack(maid), 4F);
        assertEquals(20F - 7F, zombie.getHealth(), "the red string adds 3");

        // The curios are cleared first so that only the rainbow heart bracelet acts on the next
        // hit.
        CuriosApi.getCuriosHelper().curios(owner).clear();
        wear(owner, TouhouLittleMaidPersonality.RAINBOW_HEART_BRACELET.get());
        zombie = zombie();
        // A 10-damage hit costs 7 at once, which is 70%, and the tick after it costs another 7,
        // leaving 20 - 14 = 6.
        zombie.hurt(level.damageSources().mobAttack(maid), 10F);
        assertEquals(20F - 7F, zombie.getHealth(), "the rainbow heart lets 70% through now");
        game.tick(1);
        assertEquals(20F - 14F, zombie.getHealth(), "and 70% more on the next tick");
    }

    @Test
    void theNameKnotMovesAHarmfulEffectToTheOwnersNearestMaid() {
        ServerPlayer owner = game.login("Owner");
        owner.setPos(0, 64, 0);
        wear(owner, TouhouLittleMaidPersonality.NAME_KNOT.get());
        EntityMaid maid = spawnMaid(owner, 2, 64, 0);
        // The poison given to the owner moves at once: the owner does not have it and the maid
        // standing 2 blocks away does.
        owner.addEffect(new MobEffectInstance(MobEffects.POISON, 200, 0));
        assertFalse(owner.hasEffect(MobEffects.POISON));
        assertTrue(maid.hasEffect(MobEffects.POISON));
    }

    @Test
    void aBattleDeviceInACurioSlotTakesInTheDyingMaid() {
        ServerPlayer owner = game.login("Owner");
        ItemStack device = wear(owner, TouhouLittleMaidPersonality.MONSTER_BATTLE_DEVICE.get());
        EntityMaid maid = spawnMaid(owner, 1, 64, 0);
        // 10000 damage kills the maid. She is removed, and the worn device's DeviceMaids list (NBT
        // type 10, compound tags) holds one entry.
        maid.hurt(level.damageSources().generic(), 10_000F);
        assertTrue(maid.isRemoved());
        assertEquals(1, TouhouLittleMaidPersonality.tagOf(device).getList("DeviceMaids", 10).size());
    }

    @Test
    void glassesWornAsACurioFloatThePersonalityOverTheMaidWhenJadeIsAbsent() {
        game.login("Owner");
        // The maid copy exists only on the client. It is given fixed rolls and made the crosshair
        // target before both render events are posted.
        EntityMaid copy = EntityMaid.TYPE.create(Minecraft.getInstance().level);
        PersonalityCapabilities.orNull(copy).setRolls(4, 0);
        Minecraft.getInstance().crosshairPickEntity = copy;
        wear(Minecraft.getInstance().player, TouhouLittleMaidPersonality.PERSONALITY_GLASSES.get());
        try {
            NeoForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(copy, 0.0F, new PoseStack()));
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES,
                    new Camera(Vec3.ZERO, new Quaternionf()), new PoseStack(), new DeltaTracker(0.0F)));
        } finally {
            // The crosshair target is reset in finally so later client tests do not see this copy.
            Minecraft.getInstance().crosshairPickEntity = null;
        }
        // The check reads translation keys from the buffer source's last batch and looks for the
        // personality label key.
        assertTrue(Minecraft.getInstance().renderBuffers().bufferSource().lastBatch().stream().map(Component::key)
                .anyMatch("touhou_little_maid_personality.personality.label"::equals));
    }

    @Test
    void paranoidLoveCountsForTheVowOnlyWornAsACurio() {
        ServerPlayer owner = game.login("Owner");
        owner.setPos(0, 64, 0);
        EntityMaid maid = spawnMaid(owner, 1, 64, 0);
        // The maid gets high stats, favorability 384, a burger in bauble slot 0, and 10 * 60 * 60
        // * 1000 = 36000000 ms under EternalVowTamedOnlineMillis. Of the require messages, only
        // the trinket one and the named one are then shown.
        PersonalityCapabilities.orNull(maid).setRolls(1, 3);
        maid.getMaidBauble().setStackInSlot(0, new ItemStack(TouhouLittleMaidPersonality.BURGER.get()));
        MaidStats stats = MaidStatsStore.get(maid);
        stats.closeness = stats.mood = stats.loyalty = stats.obsession = 100;
        MaidStatsStore.save(maid, stats);
        maid.setFavorability(384);
        maid.getPersistentData().putLong("EternalVowTamedOnlineMillis", 10L * 60 * 60 * 1000);
        owner.getInventory().add(new ItemStack(TouhouLittleMaidPersonality.PARANOID_LOVE.get()));
        // The first wake-up, with paranoid love only in the inventory, shows the trinket message.
        // Once the item is worn, the second wake-up shows the named message instead, so the copy
        // in the inventory did not count.
        NeoForge.EVENT_BUS.post(new PlayerWakeUpEvent(owner, false, true));
        wear(owner, TouhouLittleMaidPersonality.PARANOID_LOVE.get());
        NeoForge.EVENT_BUS.post(new PlayerWakeUpEvent(owner, false, true));
        String require = "message.touhou_little_maid_personality.eternal_vow.require.";
        assertEquals(List.of(require + "trinket", require + "named"),
                owner.shownMessages().stream().map(Component::key).filter(k -> k.startsWith(require)).toList());
    }
}
