/*
 * Lets mobs other than players use the spring flower as a multi-shot weapon, with all work done on
 * the server. A maid holding it with a volley size above 1 can answer an item request with an
 * arrow placed in its own inventory. When a projectile joins the level, a petal arrow fresh from a
 * non-player shooter has its base damage rescaled from its speed and then gets companion petals
 * fanned around it. A vanilla arrow from a non-player holding the fan is canceled and replaced by
 * a volley of petal types. Every petal spawned here is flagged volleyExtra, which the join handler
 * checks so spawned petals never start another round.
 */
package cn.ixvemex.touhou_little_maid_personality.springflower;

import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidRequestItemEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 持有 {@link SpringFlowerItem} 的非玩家生物的连发与补射支持。
 *  所有补射/替换都只在服务端进行。
 */
@EventBusSubscriber(modid = "touhou_little_maid_personality", bus = EventBusSubscriber.Bus.GAME)
public final class SpringFlowerMobSupport {

    /**
     * 相邻弹之间的水平扇面间隔（度）。
     */
    private static final float MOB_FAN_YAW_STEP = 12.0F;
    /** 多重射击时的高低错层俯仰偏移（度）。 */
    private static final float[] MOB_BURST_PITCH_OFFSETS = {-8.0F, 0.0F, 8.0F};

    private static final Logger LOGGER = LoggerFactory.getLogger("touhou_little_maid_personality/chunhua");

    private SpringFlowerMobSupport() {
    }

    /**
     * 女仆主手持春花繁且连发数大于 1 时，用一支虚拟箭矢满足尚未被满足的物品请求：
     * 该箭矢须通过请求的过滤器，且能完整放入女仆背包，随后设为 requestedItem 并取消事件。
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMaidRequestItem(MaidRequestItemEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid.level().isClientSide) {
            return;
        }
        // Registered at LOWEST priority, so every other listener runs first; if one of them
        // already filled the request, it is left alone.
        if (event.hasRequestedItem()) {
            return;
        }
        if (!maid.getMainHandItem().is(TouhouLittleMaidPersonality.SPRING_FLOWER.get())) {
            return;
        }
        if (SpringFlowerItem.volleySizeOf(maid) <= 1) {
            return;
        }
        // A single-arrow stack must pass the request's own filter, so requests that do not accept
        // arrows are not answered.
        ItemStack virtualArrow = new ItemStack(Items.ARROW);
        if (!event.getItemFilter().test(virtualArrow)) {
            return;
        }
        // The insert is real, not simulated (last argument false): the arrow goes into the maid's
        // available inventory, and the request is answered only if nothing was left over.
        ItemStack remaining = ItemHandlerHelper.insertItemStacked(maid.getAvailableInv(false), virtualArrow, false);
        if (!remaining.isEmpty()) {
            return;
        }
        event.setRequestedItem(virtualArrow);
        event.setCanceled(true);
    }

    /**
     * Projectile handling:
     *  - {@link SpringFlowerArrowEntity}：刚发射且非补射的弹先按速度折算伤害；
     *    若射手是非玩家且连发数大于 1，再补射扇面与错层弹。
     *  - 原版 {@link AbstractArrow}（非玩家射手手持春花繁、非从存档加载）：
     *    取消后替换为一组花弹连发。
     */
    @SubscribeEvent
    public static void onProjectileJoin(EntityJoinLevelEvent event) {
        Level level = event.getLevel();
        if (level.isClientSide) {
            return;
        }
        if (event.getEntity() instanceof SpringFlowerArrowEntity petal) {
            // 只处理刚发射、且不是补射生成的弹
            if (petal.justFired && !petal.volleyExtra) {
                try {
                    // Damage is rescaled before the companions spawn because each companion copies
                    // the lead's base damage; if rescaling throws, the original damage is kept and
                    // the companions still spawn.
                    normalizeMaidArrow(petal);
                } catch (Throwable error) {
                    LOGGER.warn("[TLMP] 春花繁伤害标定失败，沿用原值: {}", error.toString());
                }
                // Companions spawn only for non-player shooters with a volley size above 1; the
                // volleyExtra check above keeps companions from spawning companions of their own.
                if (petal.getOwner() instanceof LivingEntity shooter
                        && !(shooter instanceof Player)
                        && SpringFlowerItem.volleySizeOf(shooter) > 1) {
                    try {
                        spawnFanCompanions(level, petal, shooter);
                    } catch (Throwable error) {
                        LOGGER.warn("[TLMP] 春花繁三连扇面补射失败，已跳过其余箭矢: {}", error.toString());
                    }
                }
            }
            // Petals always return here, so they never reach the vanilla-arrow replacement below.
            return;
        }
        if (event.getEntity() instanceof AbstractArrow arrow) {
            // Arrows reloaded from a save are skipped, so saved arrows are not turned into volleys
            // again based on whatever the shooter holds now.
            if (event.loadedFromDisk()) {
                return;
            }
            if (!(arrow.getOwner() instanceof LivingEntity shooter) || shooter instanceof Player) {
                return;
            }
            if (!holdingChunhuaFan(shooter)) {
                return;
            }
            // The original is canceled only after the whole volley has been added; if replacement
            // throws, the event stays uncanceled and the vanilla arrow flies as normal.
            try {
                replaceWithPetalVolley(level, arrow, shooter);
                event.setCanceled(true);
            } catch (Throwable error) {
                LOGGER.warn("[TLMP] 春花繁弹射物替换失败，已保留原版箭矢放行: {}", error.toString());
            }
        }
    }

    /**
     * 把花弹的当前速度折算进基础伤害，使命中伤害约等于箭种基础伤害加上力量附魔加成；
     * 同时禁止拾取。
     */
    private static void normalizeMaidArrow(SpringFlowerArrowEntity petal) {
        // Base damage becomes targetDamage / speed, so speed × base damage equals targetDamage.
        // Example: base damage 2.0 with Power II gives 2.0 + 3 × (1.0 + 0.5) = 6.5, and at speed
        // 3.0 base damage becomes about 2.17. At speed 0.05 or below the damage is left unchanged,
        // but pickup is still disallowed.
        double speed = petal.getDeltaMovement().length();
        if (speed > 0.05) {
            double targetDamage = petal.getArrowType().baseDamage;
            if (petal.getOwner() instanceof LivingEntity shooter) {
                ItemStack fan = heldFan(shooter);
                if (!fan.isEmpty()) {
                    int powerLevel = SpringFlowerItem.enchLevel(fan, Enchantments.POWER);
                    if (powerLevel > 0) {
                        // Power adds 3 × (0.5 × level + 0.5): level 1 adds 3, level 5 adds 9.
                        targetDamage += 3.0 * (powerLevel * 0.5 + 0.5);
                    }
                }
            }
            petal.setBaseDamage(targetDamage / speed);
        }
        petal.pickup = AbstractArrow.Pickup.DISALLOWED;
    }

    /* 以领头弹为中心补射相邻扇面与多重错层弹；补射弹标记 volleyExtra，不会再次触发补射。 */
    private static void spawnFanCompanions(Level level, SpringFlowerArrowEntity lead, LivingEntity shooter) {
        Vec3 base = lead.getDeltaMovement();
        // A lead with almost no velocity has no direction to fan around, so no companions are
        // made.
        if (base.lengthSqr() < 1.0E-6) {
            return;
        }
        // Without Multishot there is one pitch layer and three yaw columns, giving 2 companions;
        // with it there are three layers, giving 8. The fan is always three columns 12 degrees
        // apart, whatever the volley size.
        boolean tripleShot = multishotOn(heldFan(shooter));
        for (float pitch : layersOf(tripleShot)) {
            for (float yaw : new float[]{-MOB_FAN_YAW_STEP, 0.0F, MOB_FAN_YAW_STEP}) {
                // The centre cell is the lead itself, so it is skipped.
                if (yaw == 0.0F && pitch == 0.0F) {
                    continue;
                }
                SpringFlowerArrowEntity extra = lead.getArrowType().create(level, shooter);
                extra.setPos(lead.getX(), lead.getY(), lead.getZ());
                extra.setDeltaMovement(fanVector(base, yaw, pitch));
                // fanVector keeps the lead's speed, so copying its already rescaled base damage
                // gives companions about the same hit damage as the lead.
                extra.setBaseDamage(lead.getBaseDamage());
                if (lead.isOnFire()) {
                    extra.igniteForSeconds(100f);
                }
                extra.volleyExtra = true;
                extra.pickup = AbstractArrow.Pickup.DISALLOWED;
                level.addFreshEntity(extra);
            }
        }
    }

    /**
     * Builds count slots, each with one petal type taken in enum order from the index returned by
     * takeVolleyWindow and wrapped by the modulo. Each slot fires one petal per pitch layer: count
     * petals in total, or count × 3 with Multishot. Every petal starts at the original arrow's
     * position and is lit if the original burns or the fan has Flame. Each is flagged volleyExtra
     * so the join handler does not rescale or fan it again.
     */
    private static void replaceWithPetalVolley(Level level, AbstractArrow original, LivingEntity shooter) {
        ItemStack fan = heldFan(shooter);
        Vec3 base = original.getDeltaMovement();
        boolean tripleShot = multishotOn(fan);
        int powerLevel = SpringFlowerItem.enchLevel(fan, Enchantments.POWER);
        boolean flaming = original.isOnFire() || SpringFlowerItem.enchLevel(fan, Enchantments.FLAME) > 0;

        SpringFlowerArrowType[] all = SpringFlowerArrowType.values();
        int count = SpringFlowerItem.volleySizeOf(shooter);
        int start = SpringFlowerItem.takeVolleyWindow(count);
        for (int slot = 0; slot < count; slot++) {
            SpringFlowerArrowType type = all[(start + slot) % all.length];
            // Yaw is centred on the original direction: count 3 gives -12, 0 and 12 degrees; count
            // 4 gives -18, -6, 6 and 18; a single petal keeps the original direction.
            float yaw = count > 1 ? (slot - (count - 1) / 2.0F) * MOB_FAN_YAW_STEP : 0.0F;
            double realSpeed = base.length();
            double targetDamage = type.baseDamage;
            if (powerLevel > 0) {
                targetDamage += 3.0 * (powerLevel * 0.5 + 0.5);
            }
            // Uses the same speed scaling as normalizeMaidArrow, but with each petal type's own
            // base damage; a nearly still original divides by a fixed 6.0 instead.
            double baseDamage = realSpeed > 0.05
                    ? targetDamage / realSpeed
                    : targetDamage / 6.0;
            for (float pitch : layersOf(tripleShot)) {
                SpringFlowerArrowEntity petal = type.create(level, shooter);
                petal.setPos(original.getX(), original.getY(), original.getZ());
                petal.setDeltaMovement(fanVector(base, yaw, pitch));
                petal.setBaseDamage(baseDamage);
                if (flaming) {
                    petal.igniteForSeconds(100f);
                }
                petal.pickup = AbstractArrow.Pickup.DISALLOWED;
                petal.volleyExtra = true;
                level.addFreshEntity(petal);
            }
        }
    }

    private static float[] layersOf(boolean tripleShot) {
        return tripleShot ? MOB_BURST_PITCH_OFFSETS : new float[]{0.0F};
    }

    private static boolean multishotOn(ItemStack fan) {
        return !fan.isEmpty() && SpringFlowerItem.enchLevel(fan, Enchantments.MULTISHOT) > 0;
    }

    static boolean holdingChunhuaFan(LivingEntity entity) {
        return entity.isHolding(stack -> stack.is(TouhouLittleMaidPersonality.SPRING_FLOWER.get()));
    }

    /**
     * Prefers the main hand over the off hand and returns EMPTY when neither hand holds the fan;
     * multishotOn and normalizeMaidArrow test for that empty result.
     */
    static ItemStack heldFan(LivingEntity entity) {
        ItemStack main = entity.getMainHandItem();
        if (main.is(TouhouLittleMaidPersonality.SPRING_FLOWER.get())) {
            return main;
        }
        ItemStack off = entity.getOffhandItem();
        return off.is(TouhouLittleMaidPersonality.SPRING_FLOWER.get()) ? off : ItemStack.EMPTY;
    }

    /** 把速度向量按给定的偏航/俯仰偏移（度）旋转，速率保持不变。 */
    private static Vec3 fanVector(Vec3 base, float yawDeg, float pitchDeg) {
        double speed = base.length();
        // A near-zero vector has no direction to rotate, so it is returned as is.
        if (speed < 1.0E-6) {
            return base;
        }
        // Converts the vector to angles (yaw in the X–Z plane from +X toward +Z, pitch up from
        // horizontal), adds the offsets, and rebuilds a unit vector scaled back to the original
        // speed. Example: (1, 0, 0) with yaw 12 gives about (0.978, 0, 0.208).
        double horizontal = Math.sqrt(base.x * base.x + base.z * base.z);
        double yaw = Math.atan2(base.z, base.x) + Math.toRadians(yawDeg);
        double pitch = Math.atan2(base.y, horizontal) + Math.toRadians(pitchDeg);
        double cosPitch = Math.cos(pitch);
        return new Vec3(cosPitch * Math.cos(yaw), Math.sin(pitch), cosPitch * Math.sin(yaw)).scale(speed);
    }
}
