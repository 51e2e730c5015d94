package cn.ixvemex.touhou_little_maid_personality.client;

import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.item.JadeSpearItem;
import cn.ixvemex.touhou_little_maid_personality.jadespear.SpearClickPacket;
import cn.ixvemex.touhou_little_maid_personality.jadespear.SpearDashPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SpearClientEvents {
	// Horizontal speed restored while sprinting on the ground with the spear.
	private static final double SPRINT_GROUND_SPEED = 0.281;

	// Dash state received from the server; applied to the local player each tick.
	private static int dashTicks = 0;
	private static double dashDirX = 0, dashDirZ = 0, dashSpeed = 0;

	private SpearClientEvents() {}

	// A left click while holding the Jade Spear is reported to the server.
	@SubscribeEvent
	public static void onMouseButton(InputEvent.MouseButton.Pre event) {
		if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_LEFT)
			return;
		if (event.getAction() != GLFW.GLFW_PRESS)
			return;
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null || mc.f_91080_ != null)
			return;
		if (!(mc.f_91074_.m_21205_().m_41720_() instanceof JadeSpearItem))
			return;
		TouhouLittleMaidPersonality.CHANNEL.sendToServer(new SpearClickPacket());
	}

	// Start the dash sent by the server. A non-positive tick count stops the dash
	// and clears the player's horizontal motion.
	public static void applyServerDash(SpearDashPacket packet) {
		Minecraft mc = Minecraft.m_91087_();
		// A zero or negative tick count also zeroes X and Z motion at once, rather than letting
		// the player coast.
		if (packet.ticks <= 0) {
			dashTicks = 0;
			if (mc.f_91074_ != null) {
				Vec3 motion = mc.f_91074_.m_20184_();
				mc.f_91074_.m_20334_(0, motion.f_82480_, 0);
				mc.f_91074_.f_19812_ = true;
			}
			return;
		}
		dashDirX = packet.dirX;
		dashDirZ = packet.dirZ;
		dashSpeed = packet.speed;
		dashTicks = packet.ticks;
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		Minecraft mc = Minecraft.m_91087_();
		// State is dropped when the player is missing or removed, so a dash never carries over
		// into a new world.
		if (mc.f_91074_ == null || mc.f_91074_.m_213877_()) {
			dashTicks = 0;
			return;
		}

		// Runs before the dash check, so sprint repair also applies when no dash is active.
		keepSprintThroughHits(mc);

		if (dashTicks <= 0) {
			return;
		}
		// Hold the full dash speed for the remaining ticks, capping upward velocity.
		dashTicks--;
		Vec3 motion = mc.f_91074_.m_20184_();
		// Falling speed is kept, but upward speed is capped at 0.05 so the dash cannot launch the
		// player.
		double dy = Math.min(motion.f_82480_, 0.05);
		mc.f_91074_.m_20334_(dashDirX * dashSpeed, dy, dashDirZ * dashSpeed);
		// Marks the motion as changed so the new velocity takes effect.
		mc.f_91074_.f_19812_ = true;
	}

	// keepSprintThroughHits: while the player holds the spear, is sprinting on the ground
	// and has just been hurt, restore sprint speed along the view direction if the
	// horizontal speed dropped below it.
	private static void keepSprintThroughHits(Minecraft mc) {
		if (!(mc.f_91074_.m_21205_().m_41720_() instanceof JadeSpearItem)) {
			return;
		}
		// Applies only while the hurt timer is running, the player is sprinting, and the player is
		// on the ground.
		if (mc.f_91074_.f_20916_ <= 0 || !mc.f_91074_.m_20142_() || !mc.f_91074_.m_20096_()) {
			return;
		}
		Vec3 motion = mc.f_91074_.m_20184_();
		if (Math.sqrt(motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_) >= SPRINT_GROUND_SPEED) {
			return; // Already at sprint speed; nothing to repair.
		}
		Vec3 look = mc.f_91074_.m_20252_(1.0F);
		double horizLen = Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_);
		// Looking almost straight up or down leaves no horizontal direction, and dividing would
		// blow up.
		if (horizLen < 1e-4) {
			return;
		}
		// The look vector is normalised in XZ. For example, a look of (0.3, -0.9, 0.3) becomes
		// about (0.199, 0.199) for X and Z at speed 0.281, and Y motion is kept.
		mc.f_91074_.m_20334_(look.f_82479_ / horizLen * SPRINT_GROUND_SPEED,
			motion.f_82480_, look.f_82481_ / horizLen * SPRINT_GROUND_SPEED);
		mc.f_91074_.f_19812_ = true;
	}
}
