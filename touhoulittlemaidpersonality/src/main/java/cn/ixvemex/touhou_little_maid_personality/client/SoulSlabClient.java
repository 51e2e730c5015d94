/*
 * Counts client ticks while the local player holds the use key with the item registered as
 * touhou_little_maid:smart_slab_empty in the main hand and no screen open. After 60 ticks in a row
 * it sends one recall packet to the server. Two static fields carry the hold from tick to tick:
 * the counter and a flag that blocks a second send. If any condition fails, both are reset, so the
 * next send needs a new full hold.
 */
package cn.ixvemex.touhou_little_maid_personality.client;

import cn.ixvemex.touhou_little_maid_personality.EternalVowPackets;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality", value = Dist.CLIENT)
public final class SoulSlabClient {
    private static final int HOLD_TICKS = 60; // 3 s of continuous holding.

    private static int holdingTicks = 0;
    /**
     * Set when the packet goes out and cleared only by reset, so holding on past 60 ticks sends
     * nothing more.
     */
    private static boolean sentThisHold = false;

    private SoulSlabClient() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the end phase is handled, so each tick is counted once.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Hold-to-recall only counts during normal play with no GUI open.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null) {
            reset();
            return;
        }

        ItemStack main = mc.f_91074_.m_21205_();
        if (main == null || main.m_41619_() || !isEmptySoulSlab(main)) {
            reset();
            return;
        }

        // Releasing the use key ends the hold.
        if (!mc.f_91066_.f_92095_.m_90857_()) {
            reset();
            return;
        }

        if (sentThisHold) {
            return; // Already sent this hold; wait for release before allowing the next send.
        }
        // The counter reaches 60 on the 60th held tick, and the packet is sent on that same tick.
        holdingTicks++;
        if (holdingTicks >= HOLD_TICKS) {
            sentThisHold = true;
            TouhouLittleMaidPersonality.CHANNEL.sendToServer(new EternalVowPackets.RecallVowMaid());
        }
    }

    private static void reset() {
        holdingTicks = 0;
        sentThisHold = false;
    }

    private static boolean isEmptySoulSlab(ItemStack stack) {
        // Looked up on every call; if the lookup gives null, this returns false and the hold never
        // counts.
        Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.fromNamespaceAndPath(
                "touhou_little_maid", "smart_slab_empty"));
        return item != null && stack.m_41720_() == item;
    }
}
