/*
 * Checks two hooks into the maid-spell mod. A hidden_retreat structure start is added over chunk
 * 0, 0 in the retreat level. A maid then spawned inside its box must get first roll 52 and second
 * roll 10, a locked personality and the sakura book in hand, so the preset is applied as she joins
 * the level. The stellar witch must offer the jade spear once, with a starglint dagger as second
 * cost and one use. After that use she must carry the TlmStellarWitchSpearSold flag and add no new
 * spear offer.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import touhou_little_maid_spell.StandInMaidSpell;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** With the maid-spell mod present: its structures give their maids a preset, and its stellar witch sells the spear. */
class MaidSpellWithModsTest extends StartedGame {
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(StandInMaidSpell.MOD_ID, path);
    }

    @Test
    void aMaidWhoJoinsInsideAHiddenRetreatTakesItsPresetAndItsBook() {
        ServerLevel retreat = game.server().getLevel(StandInMaidSpell.THE_RETREAT);
        // The start spans x and z from 0 to 16 and y from 0 to 128, so the maid at 4, 64, 4 is
        // inside it when addFreshEntity runs.
        retreat.structureManager().allStarts().add(new StructureStart(BuiltInRegistries.STRUCTURE.get(id("hidden_retreat")),
                new ChunkPos(0, 0), new AABB(0, 0, 0, 16, 128, 16)));
        EntityMaid maid = EntityMaid.TYPE.create(retreat);
        maid.setPos(4, 64, 4);
        retreat.addFreshEntity(maid);
        assertEquals(52, PersonalityCapabilities.orNull(maid).getFirstRoll());
        assertEquals(10, PersonalityCapabilities.orNull(maid).getSecondRoll());
        assertTrue(StructureMaidPresets.isPersonalityLocked(maid));
        assertTrue(maid.getMainHandItem().is(TouhouLittleMaidPersonality.SAKURA_BOOK.get()));
    }

    @Test
    void theStellarWitchSellsTheSpearOnlyOnce() {
        AbstractVillager witch = (AbstractVillager) BuiltInRegistries.ENTITY_TYPE.get(id("stellar_witch")).create(level);
        witch.setPos(0, 64, 0);
        level.addFreshEntity(witch);
        // Two ticks let the witch build her offers before they are filtered for the spear.
        game.tick(2);
        List<MerchantOffer> spears = witch.getOffers().stream()
                .filter(o -> o.getResult().is(TouhouLittleMaidPersonality.JADE_SPEAR.get())).toList();
        assertEquals(1, spears.size());
        assertTrue(spears.get(0).getCostB().is(BuiltInRegistries.ITEM.get(id("starglint_dagger"))));
        assertEquals(1, spears.get(0).getMaxUses());
        // Using up the one allowed trade and ticking again lets the sold flag be set. The list
        // then holds two offers, with no fresh spear offer among them.
        spears.get(0).increaseUses();
        game.tick(2);
        assertTrue(witch.getPersistentData().getBoolean("TlmStellarWitchSpearSold"));
        assertEquals(2, witch.getOffers().size(), "no second spear offer");
    }
}
