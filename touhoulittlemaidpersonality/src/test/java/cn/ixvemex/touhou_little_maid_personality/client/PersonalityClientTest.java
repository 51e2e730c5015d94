/*
 * Checks the client side of personality data. Sync packets fill in a client copy's rolls, and a
 * size packet scales a player's rendering. A kuudere maid's sounds are cancelled. Looking at a
 * maid through the personality glasses asks the server for her emotion state and rolls. Holding
 * Alt expands the jade spear's tooltip. Client copies share the server maid's entity id, so
 * packets and caches keyed by that id reach them, and each test removes its copy in a finally
 * block.
 */
package cn.ixvemex.touhou_little_maid_personality.client;

import cn.ixvemex.touhou_little_maid_personality.BetaSizePacket;
import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.PersonalitySyncPacket;
import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import cn.ixvemex.touhou_little_maid_personality.emotion.client.EmotionStateCache;
import com.github.tartaricacid.touhoulittlemaid.client.sound.data.MaidSoundInstance;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.network.NetworkEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PersonalityClientTest extends StartedGame {
    @Test
    void syncedRollsAndScalesReachTheClient() {
        EntityMaid maid = spawnMaid(null, 0, 64, 0);
        ClientLevel client = Minecraft.getInstance().level;
        // The copy takes the server maid's id so that packets naming that id reach this client
        // entity.
        EntityMaid copy = EntityMaid.TYPE.create(client);
        copy.setId(maid.getId());
        client.addFreshEntity(copy);
        try {
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            // Both packets go into one buffer. Each decode then reads them back in order: first
            // the unrolled one, then rolls 5 and 7.
            PersonalitySyncPacket.encode(new PersonalitySyncPacket(maid.getId(), -1, 0), buf);
            PersonalitySyncPacket.encode(new PersonalitySyncPacket(maid.getId(), 5, 7), buf);
            // A context with a null argument is enough for handle here.
            PersonalitySyncPacket.handle(PersonalitySyncPacket.decode(buf), () -> new NetworkEvent.Context(null));
            // A first roll of -1 marks a maid with no rolls. Syncing it must not give the copy a
            // personality.
            assertEquals(-1, PersonalityCapabilities.orNull(copy).getFirstRoll(), "an unrolled maid stays unrolled");
            PersonalitySyncPacket.handle(PersonalitySyncPacket.decode(buf), () -> new NetworkEvent.Context(null));
            assertTrue(PersonalityLogic.hasPersonality(copy, 5) && PersonalityLogic.hasPersonality(copy, 7));
        } finally {
            // Removed in finally so a failed assertion does not leave the copy in the client level
            // for later tests.
            client.removeEntity(copy);
        }

        ServerPlayer small = game.login("Small");
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // The size packet goes through encode, decode and handle, just as a network message would.
        // The scale then shows on the next render of that player.
        BetaSizePacket.encode(new BetaSizePacket(small.getUUID(), 0.5F), buf);
        BetaSizePacket.handle(BetaSizePacket.decode(buf), () -> new NetworkEvent.Context(null));
        PoseStack pose = new PoseStack();
        NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(small, pose));
        assertArrayEquals(new float[]{0.5F, 0.5F, 0.5F}, pose.currentScale());
        // Post pops what Pre pushed, leaving the pose balanced.
        NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Post(small, pose));
    }

    @Test
    void kuudereMaidsMakeNoSound() {
        EntityMaid kuudere = spawnMaid(null, 0, 64, 0);
        // The test treats a second roll of 31 as kuudere. The chatty maid shares first roll 4 but
        // has 0 as her second roll, so only roll 31 explains the silence.
        PersonalityCapabilities.orNull(kuudere).setRolls(4, 31);
        EntityMaid chatty = spawnMaid(null, 0, 64, 0);
        PersonalityCapabilities.orNull(chatty).setRolls(4, 0);

        // The event's sound being null means a listener cancelled it; the chatty maid's sound
        // passes through.
        assertNull(NeoForge.EVENT_BUS.post(new PlaySoundEvent(new MaidSoundInstance(kuudere))).getSound());
        assertNotNull(NeoForge.EVENT_BUS.post(new PlaySoundEvent(new MaidSoundInstance(chatty))).getSound());
    }

    @Test
    void wearingTheGlassesAndAimingAtAMaidWhoseRollsHaveNotArrivedAsksTheServer() {
        ServerPlayer owner = game.login("Owner");
        owner.setPos(0, 64, 0);
        // The maid has no owner and stands two blocks from the player. The glasses alone make the
        // client ask; ownership is not needed.
        EntityMaid maid = spawnMaid(null, 0, 64, 2);
        PersonalityCapabilities.orNull(maid).setRolls(5, 7);
        ClientLevel client = Minecraft.getInstance().level;
        EntityMaid copy = EntityMaid.TYPE.create(client);
        copy.setId(maid.getId());
        client.addFreshEntity(copy);
        // The client only asks about the maid under the crosshair, so the test points the
        // crosshair at the copy directly.
        Minecraft.getInstance().crosshairPickEntity = copy;
        try {
            NeoForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(copy, 0.0F, new PoseStack()));
            // Without glasses the render event leaves EmotionStateCache empty for this id.
            assertNull(EmotionStateCache.values(maid.getId()), "without the glasses she is not asked after");
            Minecraft.getInstance().player.setItemSlot(EquipmentSlot.HEAD,
                    new ItemStack(TouhouLittleMaidPersonality.PERSONALITY_GLASSES.get()));
            // With the glasses on the head slot, the same render event sends the request. The
            // answer both fills the cache and syncs rolls 5 and 7 onto the copy.
            NeoForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(copy, 0.0F, new PoseStack()));
            assertNotNull(EmotionStateCache.values(maid.getId()));
            assertTrue(PersonalityLogic.hasPersonality(copy, 5) && PersonalityLogic.hasPersonality(copy, 7), "her rolls come with the answer");
        } finally {
            // Both are reset in finally, because a crosshair left on a removed entity would affect
            // later tests.
            Minecraft.getInstance().crosshairPickEntity = null;
            client.removeEntity(copy);
        }
    }

    @Test
    void holdingAltShowsTheJadeSpearsMovesInItsTooltip() {
        ItemStack spear = new ItemStack(TouhouLittleMaidPersonality.JADE_SPEAR.get());
        Window keyboard = Minecraft.getInstance().getWindow();
        List<Component> plain = new ArrayList<>();
        List<Component> withAlt = new ArrayList<>();
        spear.getItem().appendHoverText(spear, () -> Minecraft.getInstance().level, plain, null);
        // Right Alt is marked held on the window, so the tooltip code sees Alt down without a real
        // keyboard.
        keyboard.setKeyDown(GLFW.GLFW_KEY_RIGHT_ALT, true);
        try {
            spear.getItem().appendHoverText(spear, () -> Minecraft.getInstance().level, withAlt, null);
        } finally {
            // Released in finally so the key state never leaks into other tests.
            keyboard.setKeyDown(GLFW.GLFW_KEY_RIGHT_ALT, false);
        }
        String holdAlt = "item.touhou_little_maid_personality.jade_spear.tooltip.hold_alt";
        // Without Alt, only the "hold Alt" hint shows. With Alt, the hint goes away and the move
        // lines appear, formula_1_weakness_attack among them.
        assertTrue(plain.stream().anyMatch(c -> holdAlt.equals(c.key())));
        assertTrue(withAlt.stream().noneMatch(c -> holdAlt.equals(c.key())));
        assertTrue(withAlt.stream().anyMatch(c -> "message.touhou_little_maid_personality.formula_1_weakness_attack".equals(c.key())));
    }
}
