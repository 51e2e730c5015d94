/*
 * Exercises what the eternal vow does for a sworn maid and how a player earns one. Shared helpers
 * set up each case: swear makes out a vow item to a maid through its BoundMaid and BoundMaidToken
 * tags and uses it on her, and readyForVow meets every requirement except trinkets. The tests then
 * post game events directly (wake-up, transform-to-item), tick the game, or drive the client use
 * key tick by tick. Files written to the local data directory are deleted in finally blocks, so
 * one test's records do not carry into another.
 */
package cn.ixvemex.touhou_little_maid_personality;

import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStats;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore;
import cn.ixvemex.touhou_little_maid_personality.util.TlmpTags;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.api.event.MaidAndItemTransformEvent;
import com.github.tartaricacid.touhoulittlemaid.init.InitItems;
import net.minecraft.client.Minecraft;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.TickEvent;
import net.neoforged.fml.loading.StandInServer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The eternal vow's jobs once she is sworn, and how the vow is earned. */
class EternalVowJobsTest extends StartedGame {
    /** A maid of the owner, sworn with the vow item made out to her. */
    static EntityMaid swear(ServerPlayer owner, EntityMaid maid) {
        ItemStack vow = new ItemStack(TouhouLittleMaidPersonality.ETERNAL_VOW.get());
        // Both tags name this one maid: BoundMaid by her UUID, BoundMaidToken by her current
        // binding token.
        TouhouLittleMaidPersonality.editTag(vow, t -> t.putString("BoundMaid", maid.getUUID().toString()));
        TouhouLittleMaidPersonality.editTag(vow, t -> t.putString("BoundMaidToken", EternalVow.getBindingToken(maid)));
        owner.setItemInHand(InteractionHand.MAIN_HAND, vow);
        // Using the item on her is what binds; the assertion below fails the calling test at once
        // if the binding did not take.
        owner.interactOn(maid, InteractionHand.MAIN_HAND);
        assertTrue(EternalVow.isBound(maid));
        return maid;
    }

    /**
     * Creates a zombie at (x, 64, z) and adds it to the server level, so it takes part in ticks
     * and in damage.
     */
    private Zombie zombieAt(double x, double z) {
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(x, 64, z);
        level.addFreshEntity(zombie);
        return zombie;
    }

    /**
     * Lists the translation key of each message the player has been shown, so tests match messages
     * by key rather than by translated text.
     */
    private static List<String> keys(ServerPlayer player) {
        return player.shownMessages().stream().map(Component::key).toList();
    }

    @Test
    void hitsOnABoundMaidAreTurnedAside() {
        ServerPlayer owner = game.login("Owner");
        ServerPlayer stranger = game.login("Stranger");
        EntityMaid maid = swear(owner, spawnMaid(owner, 1, 64, 0));
        Zombie zombie = zombieAt(3, 0);
        float health = maid.getHealth();

        // The zombie's direct hit is refused, hurt returns false, and with no other mob near to
        // take the blow the zombie stays at full health.
        assertFalse(maid.hurt(level.damageSources().mobAttack(zombie), 6.0F));
        assertEquals(zombie.getMaxHealth(), zombie.getHealth(), "no other mob is near to take the zombie's hit");
        // A player's swing at her is turned aside onto the nearby zombie, which takes the damage
        // and then targets the player who swung.
        stranger.attack(maid);
        assertEquals(health, maid.getHealth(), "she takes no damage");
        assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "the swing lands on a mob nearby");
        assertSame(stranger, zombie.getTarget(), "and that mob turns on the striker");
    }

    @Test
    void aSwornMaidsCarryRecordReachesHerOwnersClientOnly() throws IOException {
        Path records = LocalDataPaths.configuredDir().resolve("vow_companion.json");
        // Deleting the record file first is what lets the test tell whether a write happened at
        // all.
        Files.deleteIfExists(records);
        ServerPlayer own = game.login("Owner");
        ServerPlayer other = game.login("Other");
        try {
            // The other player swears first; his record must not appear as a file here, since only
            // the owner's record belongs to this client.
            swear(other, spawnMaid(other, 1, 64, 0));
            assertFalse(Files.exists(records), "the other player's record goes to his own client");
            EntityMaid maid = swear(own, spawnMaid(own, 2, 64, 0));
            // Her entry is found by her dossier id, so the check passes only if the owner's record
            // for this maid was written.
            assertTrue(Files.readString(records).contains(EternalVowDossier.getDossierId(maid)));
        } finally {
            Files.deleteIfExists(records);
            Files.deleteIfExists(LocalDataPaths.configuredDir().resolve("vow_selected.json"));
        }
    }

    @Test
    void aCarryArchiveThatCannotBeReadIsLeftAsItIs() throws IOException {
        Path records = LocalDataPaths.configuredDir().resolve("vow_companion.json");
        // "[{" cannot be parsed as JSON; the test checks such an archive is left byte for byte as
        // it was instead of being replaced by a file with only the new record.
        Files.writeString(records, "[{");
        ServerPlayer own = game.login("Owner");
        try {
            swear(own, spawnMaid(own, 1, 64, 0));
            assertEquals("[{", Files.readString(records), "the records it holds are not overwritten by the new one");
        } finally {
            Files.deleteIfExists(records);
            Files.deleteIfExists(LocalDataPaths.configuredDir().resolve("vow_selected.json"));
        }
    }

    @Test
    void boundMaidsTurnOnWhoeverHurtsTheOwner() {
        ServerPlayer owner = game.login("Owner");
        EntityMaid bound = swear(owner, spawnMaid(owner, 1, 64, 0));
        EntityMaid plain = spawnMaid(owner, 2, 64, 0);
        game.tick(100);
        Zombie attacker = zombieAt(3, 0);
        // The damage source names the zombie as attacker, which is what the bound maid takes as
        // her target.
        owner.hurt(level.damageSources().mobAttack(attacker), 2.0F);
        assertSame(attacker, bound.getTarget());
        // The plain maid beside her shows that turning on the attacker comes from the vow, not
        // from ordinary maid behaviour.
        assertNull(plain.getTarget(), "a maid without the vow does not retaliate");
        assertTrue(keys(owner).contains("message.touhou_little_maid_personality.eternal_vow.retaliate"));

        Zombie second = zombieAt(4, 0);
        // The second hit comes in the same tick, well inside the five-second window, so she must
        // not switch to this zombie.
        owner.hurt(level.damageSources().mobAttack(second), 2.0F);
        assertSame(attacker, bound.getTarget(), "within five seconds she keeps her first target");
    }

    @Test
    void onlyTheVowOwnerMayUseABoundMaidAndHeTamesNoOther() {
        ServerPlayer owner = game.login("Owner");
        ServerPlayer stranger = game.login("Stranger");
        EntityMaid maid = swear(owner, spawnMaid(owner, 1, 64, 0));
        // A null owner gives a stray, untamed maid.
        EntityMaid stray = spawnMaid(null, 2, 64, 0);
        assertEquals(InteractionResult.FAIL, stranger.interactOn(maid, InteractionHand.MAIN_HAND));
        assertNotEquals(InteractionResult.FAIL, owner.interactOn(maid, InteractionHand.MAIN_HAND));
        // Holding a vow also stops the owner from taking up any other maid, while the stranger,
        // who has none, can still interact with the stray.
        assertEquals(InteractionResult.FAIL, owner.interactOn(stray, InteractionHand.MAIN_HAND),
                "a vowed owner cannot take up a stray maid");
        assertNotEquals(InteractionResult.FAIL, stranger.interactOn(stray, InteractionHand.MAIN_HAND));
    }

    @Test
    void aBoundMaidIsKeptWholeFollowingAndDevoted() {
        ServerPlayer owner = game.login("Owner");
        EntityMaid maid = swear(owner, spawnMaid(owner, 1, 64, 0));
        // Each value is pushed away from what the vow keeps: health below max, home mode on,
        // closeness low, resentment high.
        maid.setHealth(5.0F);
        maid.setHomeModeEnable(true);
        MaidStats stats = MaidStatsStore.get(maid);
        stats.closeness = 10;
        stats.resentment = 80;
        MaidStatsStore.save(maid, stats);
        // The first roll read now is the one she was sworn with; setting it one higher lets the
        // ticks below show it being put back.
        int sworn = PersonalityCapabilities.orNull(maid).getFirstRoll();
        PersonalityCapabilities.orNull(maid).setRolls(sworn + 1, 0);

        game.tick(20);
        // 40 is twice the 20 max health the assertion message implies for a maid without the vow,
        // and her health is topped up to match.
        assertEquals(40.0F, maid.getMaxHealth(), "the vow doubles her health");
        assertEquals(maid.getMaxHealth(), maid.getHealth());
        assertFalse(maid.isHomeModeEnable());
        // Nine forced chunks fits a three by three square of chunks around her.
        assertEquals(9, level.getForcedChunks().size(), "the chunks around her stay loaded");
        assertEquals(100, MaidStatsStore.get(maid).closeness);
        assertEquals(10, MaidStatsStore.get(maid).resentment);
        assertEquals(sworn, PersonalityCapabilities.orNull(maid).getFirstRoll(), "her sworn personality comes back");

        // Moved out to x 60, she must be within 30 blocks of her owner after a single tick, so she
        // is brought back on the tick rather than walking.
        maid.teleportTo(60, 64, 0);
        game.tick(1);
        assertTrue(maid.distanceTo(owner) < 30, "left behind, she comes to her owner");
    }

    @Test
    void aBoundMaidRemovedBehindHerOwnersBackIsRebuiltButNotOneStoredOnPurpose() {
        ServerPlayer owner = game.login("Owner");
        // discard removes her without a death or any storage; one tick later exactly one bound
        // maid must exist again.
        swear(owner, spawnMaid(owner, 1, 64, 0)).discard();
        game.tick(1);
        List<EntityMaid> rebuilt = level.getAllEntities().stream()
                .filter(e -> e instanceof EntityMaid m && EternalVow.isBound(m)).map(e -> (EntityMaid) e).toList();
        assertEquals(1, rebuilt.size());

        CompoundTag data = rebuilt.get(0).saveWithoutId(new CompoundTag());
        // Posting the ToItem transform event with her saved data marks the next removal as storage
        // on purpose, so after discard and a tick no maid at all is rebuilt.
        NeoForge.EVENT_BUS.post(new MaidAndItemTransformEvent.ToItem(rebuilt.get(0), ItemStack.EMPTY, data));
        rebuilt.get(0).discard();
        game.tick(1);
        assertTrue(level.getAllEntities().stream().noneMatch(e -> e instanceof EntityMaid));
    }

    @Test
    void wakingBesideAMaidWhoMeetsEveryRequirementEarnsHerVow() {
        ServerPlayer owner = game.login("Owner");
        owner.setPos(0, 64, 0);
        EntityMaid maid = spawnMaid(owner, 1, 64, 0);
        // Rolls 2 and 3 give her two traits, and readyForVow leaves trinkets out, so both trinkets
        // are placed here, camera in bauble slot 0 and burger in slot 1.
        PersonalityCapabilities.orNull(maid).setRolls(2, 3);
        maid.getMaidBauble().setStackInSlot(0, new ItemStack(TouhouLittleMaidPersonality.CAMERA.get()));
        maid.getMaidBauble().setStackInSlot(1, new ItemStack(TouhouLittleMaidPersonality.BURGER.get()));
        readyForVow(game, owner, maid);

        // The wake-up event is posted as if the owner woke; the maid spawned beside him is then
        // checked against every requirement.
        NeoForge.EVENT_BUS.post(new PlayerWakeUpEvent(owner, false, true));
        // The failure message lists the keys the owner was shown, which name any requirement not
        // met.
        assertEquals(1, vowItems(owner).size(), String.valueOf(keys(owner)));
        ItemStack vow = vowItems(owner).get(0);
        assertEquals(maid.getUUID().toString(), TouhouLittleMaidPersonality.tagOf(vow).getString("BoundMaid"));
        // Waking again with the same maid still ready must not hand out a second item.
        NeoForge.EVENT_BUS.post(new PlayerWakeUpEvent(owner, false, true));
        assertEquals(1, vowItems(owner).size(), "she earns it once");
    }

    /** Meets every requirement of the vow but her trinkets: name, stats, favour, time, gifts, levels, advancements. */
    static void readyForVow(StandInServer game, ServerPlayer owner, EntityMaid maid) {
        maid.setCustomName(Component.literal("Sakuya"));
        MaidStats stats = MaidStatsStore.get(maid);
        // The chained assignment sets closeness, mood, loyalty and obsession each to 100;
        // resentment goes to 0.
        stats.closeness = stats.mood = stats.loyalty = stats.obsession = 100;
        stats.resentment = 0;
        MaidStatsStore.save(maid, stats);
        maid.setFavorability(384);
        maid.setExperience(70 * 120);
        // Ten hours of online time since she was tamed, in milliseconds: 10 × 60 × 60 × 1000 =
        // 36,000,000.
        maid.getPersistentData().putLong("EternalVowTamedOnlineMillis", 10L * 60 * 60 * 1000);
        TlmpTags.putInt(maid.getPersistentData(), "VowGiftCount", 50);
        owner.experienceLevel = 100;
        // For both the vanilla and the maid mod namespace, a root advancement is added to the
        // server's list and awarded to the owner, so the advancements requirement is met.
        for (String namespace : List.of("minecraft", "touhou_little_maid")) {
            AdvancementHolder done = new AdvancementHolder(ResourceLocation.fromNamespaceAndPath(namespace, "root"),
                    new Advancement(Optional.of("shown")));
            game.server().getAdvancements().add(done);
            owner.getAdvancements().award(done);
        }
        game.tick(5);
    }

    @Test
    void threeFakeDeathsInAWindowPutHerVowSnapshotBackAndTheFreezeUndoesLaterWrites() {
        ServerPlayer owner = game.login("Owner");
        EntityMaid maid = swear(owner, spawnMaid(owner, 1, 64, 0));
        // The tick sits between swearing and the writes below, so the state the third death
        // restores is from before them.
        game.tick(1);
        maid.getPersistentData().putString("Tampered", "x");
        TlmpTags.putInt(maid.getPersistentData(), "VowGiftCount", 7);
        maid.teleportTo(5, 64, 0);
        // Two fake deaths leave her data alone; the third within the window restores her data from
        // the vow's snapshot.
        dieTimes(maid, 2);
        assertTrue(maid.getPersistentData().contains("Tampered"), "untouched before the third judgement");
        dieTimes(maid, 1);
        assertFalse(maid.getPersistentData().contains("Tampered"), "her data is the snapshot's again");
        assertTrue(EternalVow.isBound(maid));
        // Only her data is restored, not her position: she stays at x 5 where she was moved.
        assertEquals(5, maid.getX(), "she stays where she stood");
        // VowGiftCount is kept out of the restore, so the 7 written before the deaths survives.
        assertEquals(7, TlmpTags.getInt(maid.getPersistentData(), "VowGiftCount"), "gifts given since are kept");

        // A freeze follows the restore, so a write made now is undone by the next tick.
        maid.getPersistentData().putString("Tampered", "y");
        game.tick(1);
        assertFalse(maid.getPersistentData().contains("Tampered"), "a write during the freeze is rolled back");

        game.tick(20);
        // Three more deaths inside the cooldown trigger no restore, so this write stays.
        maid.getPersistentData().putString("Tampered", "z");
        dieTimes(maid, 3);
        assertTrue(maid.getPersistentData().contains("Tampered"), "within the cooldown she is left as she is");
    }

    private void dieTimes(EntityMaid maid, int times) {
        // Health goes to zero before each die call, so the death handlers see a maid who is really
        // dead.
        for (int i = 0; i < times; i++) {
            maid.setHealth(0.0F);
            maid.die(level.damageSources().generic());
        }
    }

    @Test
    void holdingUseWithAnEmptySoulSlabThreeSecondsRecallsHerOncePerHold() {
        ServerPlayer owner = game.login("Owner");
        owner.setPos(0, 64, 0);
        // She is spawned at x 20, which the first hold finds too far for a recall.
        EntityMaid maid = swear(owner, spawnMaid(owner, 20, 64, 0));
        // The empty slab goes in the hand of both the server player and the local client player,
        // because the hold is read on the client through the use key while the recall happens on
        // the server.
        for (Player holder : List.of(owner, Minecraft.getInstance().player)) {
            holder.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(InitItems.SMART_SLAB_EMPTY));
        }
        // 120 client ticks are six seconds at 20 ticks a second, twice the three-second hold; the
        // no-maid message must still come once per hold, not once per threshold passed.
        holdUse(120);
        assertEquals(1, keys(owner).stream()
                .filter("message.touhou_little_maid_personality.eternal_vow.no_maid_to_recall"::equals).count(),
                "too far to recall, and asked once per hold");

        maid.teleportTo(2, 64, 0);
        // Each holdUse call releases the key, so holds do not add up: 59 ticks is one short of the
        // 60 that make three seconds, and a fresh hold of 60 recalls her into the slab.
        holdUse(59);
        assertFalse(maid.isRemoved(), "not before three seconds");
        holdUse(60);
        assertTrue(maid.isRemoved());
        assertTrue(owner.getMainHandItem().is(InitItems.SMART_SLAB_HAS_MAID));
        // Stored in the slab on purpose, she is not rebuilt even 700 ticks later, unlike a maid
        // who was discarded.
        game.tick(700);
        assertTrue(level.getAllEntities().stream().noneMatch(e -> e instanceof EntityMaid), "no copy of her is rebuilt");
    }

    /**
     * Presses the use key for the given number of END-phase client ticks, then releases it and
     * runs one more tick, so the release is seen and the next call starts a new hold.
     */
    private static void holdUse(int clientTicks) {
        Minecraft.getInstance().options.keyUse.setDown(true);
        for (int i = 0; i < clientTicks; i++) {
            ForgeHooks.onClientTick(TickEvent.Phase.END);
        }
        Minecraft.getInstance().options.keyUse.setDown(false);
        ForgeHooks.onClientTick(TickEvent.Phase.END);
    }

    /**
     * Searches only the main inventory list, so a vow item in the armour or offhand slots is not
     * counted.
     */
    static List<ItemStack> vowItems(ServerPlayer player) {
        return player.getInventory().items.stream()
                .filter(s -> s.is(TouhouLittleMaidPersonality.ETERNAL_VOW.get())).toList();
    }
}
