/*
 * Checks that a monster battle device carried by an owner takes in his maid in three cases: a
 * killing hit, a death caught at the death hook, and the owner logging out while she is bound by
 * the vow. Each test logs in an owner, puts the device in hotbar slot 0, spawns a maid and counts
 * the compound entries under the device's DeviceMaids list.
 */
package cn.ixvemex.touhou_little_maid_personality;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The monster battle device taking in a maid who would otherwise be lost. */
class BattleDeviceRescueTest extends StartedGame {
    /**
     * Puts a fresh device in hotbar slot 0 and returns the stack read back from that slot, so the
     * checks look at what the inventory holds.
     */
    private static ItemStack giveDevice(ServerPlayer owner) {
        owner.getInventory().setItem(0, new ItemStack(TouhouLittleMaidPersonality.MONSTER_BATTLE_DEVICE.get()));
        return owner.getInventory().getItem(0);
    }

    /**
     * A device with no tag yet counts as holding no maids: an empty list is returned instead of
     * null, so size() reads 0.
     */
    private static ListTag storedIn(ItemStack device) {
        CompoundTag tag = TouhouLittleMaidPersonality.tagOf(device);
        return tag == null ? new ListTag() : tag.getList("DeviceMaids", Tag.TAG_COMPOUND);
    }

    @Test
    void aMaidKilledWhileHerOwnerCarriesADeviceIsStoredInIt() {
        ServerPlayer owner = game.login("Owner");
        ItemStack device = giveDevice(owner);
        EntityMaid maid = spawnMaid(owner, 1, 64, 0);
        // A hit of 10,000 is far past a maid's health, so it kills her; she must then be gone from
        // the world and be the one entry in the device.
        maid.hurt(level.damageSources().generic(), 10_000F);
        assertTrue(maid.isRemoved());
        assertEquals(1, storedIn(device).size());
    }

    @Test
    void aDyingMaidIsRecalledAliveAndHerDeathCancelled() {
        ServerPlayer owner = game.login("Owner");
        ItemStack device = giveDevice(owner);
        EntityMaid maid = spawnMaid(owner, 1, 64, 0);
        // Health is set to zero first so she is really dying when the death hook runs;
        // onLivingDeath returning false means a handler cancelled the death.
        maid.setHealth(0F);
        assertFalse(ForgeHooks.onLivingDeath(maid, level.damageSources().generic()), "the death is cancelled");
        assertTrue(maid.isRemoved());
        assertEquals(1, storedIn(device).size());
        // She is stored with 1 health rather than 0, so she comes back out of the device alive.
        assertEquals(1F, maid.getHealth(), "she is stored alive");
    }

    @Test
    void aVowMaidGoesIntoTheDeviceWhenHerOwnerLogsOut() {
        ServerPlayer owner = game.login("Owner");
        EntityMaid maid = spawnMaid(owner, 1, 64, 0);
        assertTrue(EternalVow.bind(maid, owner));
        ItemStack device = giveDevice(owner);
        // The logout event is posted straight to the event bus, running the same handlers a real
        // disconnect would.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(owner));
        assertTrue(maid.isRemoved());
        assertEquals(1, storedIn(device).size());
    }
}
