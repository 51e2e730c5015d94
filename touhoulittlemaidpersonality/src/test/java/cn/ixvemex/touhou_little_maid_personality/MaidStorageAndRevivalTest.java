/*
 * Follows a maid who is stored into item data and brought back. The test posts the maid mod's two
 * transform events at the points where that mod posts them, so the personality listeners run as
 * they would in play. store saves her, posts ToItem with that tag, and discards her. release
 * builds a new maid from the tag and posts ToMaid before she joins the level. The tests check that
 * stats and health come back, that one model id gives a fixed preset, and that a sworn maid's film
 * at a shrine is taken up only by a maid of the same owner.
 */
package cn.ixvemex.touhou_little_maid_personality;

import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStats;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore;
import com.github.tartaricacid.touhoulittlemaid.api.event.MaidAndItemTransformEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.init.InitBlocks;
import com.github.tartaricacid.touhoulittlemaid.init.InitDataComponent;
import com.github.tartaricacid.touhoulittlemaid.init.InitItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A maid kept in an item (soul slab, film) and brought back: what she keeps. */
class MaidStorageAndRevivalTest extends StartedGame {
    /** The maid mod stores her: it saves her into the item's data, posts the event and takes her out of the world. */
    private static CompoundTag store(EntityMaid maid) {
        // The tag is saved before the event is posted, so listeners get the same tag that release
        // later reads. Discarding comes last, once the data has been taken.
        CompoundTag data = maid.saveWithoutId(new CompoundTag());
        NeoForge.EVENT_BUS.post(new MaidAndItemTransformEvent.ToItem(maid, ItemStack.EMPTY, data));
        maid.discard();
        return data;
    }

    @Test
    void statsAndHealthSurviveBeingStoredAndReleased() {
        ServerPlayer owner = game.login("Owner");
        EntityMaid maid = spawnMaid(owner, 1, 64, 0);
        MaidStats stats = MaidStatsStore.get(maid);
        stats.closeness = 77;
        stats.resentment = 33;
        MaidStatsStore.save(maid, stats);
        maid.setHealth(13.0F);
        // One tick passes between the discard and the release, so the two do not happen in the
        // same tick.
        CompoundTag data = store(maid);
        game.tick(1);

        // Closeness 77, resentment 33 and health 13 are read from a brand-new entity, so all three
        // must travel in the stored tag.
        EntityMaid released = release(data);
        assertEquals(77, MaidStatsStore.get(released).closeness);
        assertEquals(33, MaidStatsStore.get(released).resentment);
        assertEquals(13.0F, released.getHealth());
    }

    /** The maid mod releases her: a new maid from the item's data, the event, then she joins the world. */
    private EntityMaid release(CompoundTag data) {
        // load runs before ToMaid is posted, and addFreshEntity comes last. Listeners therefore
        // see the loaded data while the maid is not yet in the level.
        EntityMaid released = EntityMaid.TYPE.create(level);
        released.load(data);
        NeoForge.EVENT_BUS.post(new MaidAndItemTransformEvent.ToMaid(released, ItemStack.EMPTY, data));
        level.addFreshEntity(released);
        return released;
    }

    @Test
    void aMaidReleasedAsTheStellarWitchTakesTheStarWitchPreset() {
        CompoundTag data = store(spawnMaid(game.login("Owner"), 1, 64, 0));
        // Only ModelId is changed in the stored tag. After release the rolls read 50 and 9, and
        // mood and obsession read 90 and 70.
        data.putString("ModelId", "touhou_little_maid_spell:stellar_witch");
        EntityMaid witch = release(data);
        assertEquals(50, PersonalityCapabilities.orNull(witch).getFirstRoll());
        assertEquals(9, PersonalityCapabilities.orNull(witch).getSecondRoll());
        assertEquals(90, MaidStatsStore.get(witch).mood);
        assertEquals(70, MaidStatsStore.get(witch).obsession);
    }

    @Test
    void aVowMaidOfferedOnAFilmAtAShrineComesBackSworn() {
        ServerPlayer owner = game.login("Owner");
        // The sworn maid is stored into the film's MAID_INFO component. The owner then holds the
        // film in the main hand, and a right-click on a shrine at (0, 64, 5) is posted as an event
        // instead of being played out.
        EntityMaid maid = EternalVowJobsTest.swear(owner, spawnMaid(owner, 1, 64, 0));
        ItemStack film = new ItemStack(InitItems.FILM);
        film.set(InitDataComponent.MAID_INFO, CustomData.of(store(maid)));
        BlockPos shrine = new BlockPos(0, 64, 5);
        level.setBlock(shrine, InitBlocks.SHRINE.defaultBlockState(), 3);
        owner.setItemInHand(InteractionHand.MAIN_HAND, film);
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(owner, InteractionHand.MAIN_HAND, shrine,
                new BlockHitResult(Vec3.atCenterOf(shrine), Direction.UP, shrine, false)));

        // Another player's maid spawned by the shrine stays unbound. The owner's next maid nearby
        // is bound and has 40 max health.
        EntityMaid stranger = spawnMaid(game.login("Other"), 1, 64, 5);
        assertFalse(EternalVow.isBound(stranger), "another player's maid does not take up the film");
        EntityMaid revived = spawnMaid(owner, 1, 64, 6);
        assertTrue(EternalVow.isBound(revived));
        assertEquals(40.0F, revived.getMaxHealth(), "with the vow's strength");
    }
}
