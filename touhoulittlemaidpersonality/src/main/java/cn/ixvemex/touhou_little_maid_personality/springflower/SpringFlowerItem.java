package cn.ixvemex.touhou_little_maid_personality.springflower;

import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.EventHooks;

/**
 * The Spring Flower Fan — a bow-like item that fires a volley of homing petal
 * projectiles, each volley continuing the shared cycle of petal types.
 * Players fire one petal per shot; a maid with the matching personality fires
 * a fanned spread of {@value #NATURE_MAID_VOLLEY}. Multishot turns every petal
 * into a vertical burst of three, Power raises damage and Flame sets petals on fire.
 */
public class SpringFlowerItem extends BowItem {

    /** Draw speed multiplier relative to a vanilla bow. */
    public static final float DRAW_SPEED_MULTIPLIER = 1.5f;

    /** Arrow speed multiplier relative to a vanilla bow. */
    public static final float ARROW_SPEED_MULTIPLIER = 2.0f;

    /**
     * Full draw for a vanilla bow; combined with the 1.5× multiplier, the fan reaches full power
     * in about 13.3 ticks.
     */
    private static final float VANILLA_FULL_DRAW_TICKS = 20.0f;

    /** Petals per shot for a maid with the Spring Flower personality. */
    static final int NATURE_MAID_VOLLEY = 3;
    /** Petals per shot for every other shooter. */
    static final int REGULAR_VOLLEY = 1;
    /**
     * Degrees of yaw between neighbouring petals; a volley of 3 spreads over -12°, 0° and +12°.
     */
    private static final float FAN_YAW_STEP = 12f;
    private static final float[] BURST_PITCH_OFFSETS = { -8f, 0f, 8f };

    /**
     * Index (in {@link SpringFlowerArrowType#values()} order) of the petal type
     * the next shot starts from, shared by every shooter.
     */
    private static int volleyRotation = 0;

    /**
     * Returns the index the next {@code count} petals start from and advances
     * the shared rotation past all of them.
     */
    static int takeVolleyWindow(int count) {
        int windowStart = volleyRotation;
        // Wraps modulo the type count; for example, start 4 with count 3 gives a new start of 2.
        volleyRotation = (windowStart + count) % SpringFlowerArrowType.values().length;
        return windowStart;
    }

    /**
     * Petal count for this shooter (see {@link #REGULAR_VOLLEY} and
     * {@link #NATURE_MAID_VOLLEY}).
     */
    static int volleySizeOf(LivingEntity shooter) {
        // Players always fire one petal, checked before the maid test.
        if (shooter instanceof Player) return REGULAR_VOLLEY;
        // 53 is the Spring Flower personality id
        if (TouhouLittleMaidPersonality.isMaid(shooter)
                && PersonalityLogic.hasPersonality(shooter, 53)) {
            return NATURE_MAID_VOLLEY;
        }
        return REGULAR_VOLLEY;
    }

    public SpringFlowerItem() {
        super(new Item.Properties().stacksTo(1));
    }

    /** The fan is always enchantable, like a bow. */
    @Override
    public boolean isEnchantable(ItemStack stack) {
        return true;
    }

    public static float getChunhuaPowerForTime(int useTicks) {
        float f = useTicks * DRAW_SPEED_MULTIPLIER / VANILLA_FULL_DRAW_TICKS;
        // Vanilla bow easing (f² + 2f) / 3; for example, 10 ticks gives f = 0.75 and power ≈ 0.69.
        f = (f * f + f * 2.0f) / 3.0f;
        return f > 1.0f ? 1.0f : f;
    }

    // ──────────────────────────────────────────────────────────────────────
    //  Firing
    // ──────────────────────────────────────────────────────────────────────

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        // Ticks held, taken from the remaining use time.
        int useTicks = getUseDuration(stack, entity) - timeLeft;

        if (entity instanceof Player player) {
            boolean infiniteAmmo = player.getAbilities().instabuild
                    || enchLevel(stack, Enchantments.INFINITY) > 0;
            ItemStack ammo = player.getProjectile(stack);
            useTicks = EventHooks.onArrowLoose(stack, level, player, useTicks, !ammo.isEmpty() || infiniteAmmo);
            // A negative value means an event listener cancelled the shot.
            if (useTicks < 0) return;

            if (ammo.isEmpty()) {
                // Infinity/creative still fire without ammo; otherwise do nothing.
                if (!infiniteAmmo) return;
                ammo = new ItemStack(Items.ARROW);
            }

            float power = getChunhuaPowerForTime(useTicks);
            if (power < 0.1f) return;

            // Separate from infiniteAmmo: Infinity only makes ammo free when the arrow item itself
            // agrees.
            boolean ammoInfinite = player.getAbilities().instabuild
                    || (ammo.getItem() instanceof ArrowItem ai && ai.isInfinite(ammo, stack, player));

            // A player fires exactly one petal per shot.
            if (!level.isClientSide) firePetalVolley(stack, level, player, power, REGULAR_VOLLEY);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ARROW_SHOOT, SoundSource.PLAYERS, 1.0f,
                    1.0f / (level.getRandom().nextFloat() * 0.4f + 1.2f) + power * 0.5f);

            // Consume one ammo item and drop the emptied stack from the inventory.
            if (!ammoInfinite && !player.getAbilities().instabuild) {
                ammo.shrink(1);
                // The removal goes by stack identity, so it relies on getProjectile returning the
                // inventory stack itself.
                if (ammo.isEmpty()) player.getInventory().removeItem(ammo);
            }
            player.awardStat(Stats.ITEM_USED.get(this));
        } else {
            // Non-player shooters need no ammo; the volley size depends on the shooter.
            float power = getChunhuaPowerForTime(useTicks);
            if (power < 0.1f) return;
            if (!level.isClientSide) firePetalVolley(stack, level, entity, power, volleySizeOf(entity));
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.ARROW_SHOOT, SoundSource.PLAYERS, 1.0f,
                    1.0f / (level.getRandom().nextFloat() * 0.4f + 1.2f) + power * 0.5f);
        }
    }

    /**
     * Fires {@code count} petals fanned out by yaw, continuing {@link #volleyRotation}
     * so each consecutive petal is the next type. Multishot and the other
     * enchantments are read once off the stack.
     */
    private void firePetalVolley(ItemStack stack, Level level, LivingEntity shooter, float power, int count) {
        // Full draw gives a speed of 6, twice the vanilla 3.
        float velocity = power * 3.0f * ARROW_SPEED_MULTIPLIER;
        boolean multishot = enchLevel(stack, Enchantments.MULTISHOT) > 0;
        int powerLevel = enchLevel(stack, Enchantments.POWER);
        int punch = enchLevel(stack, Enchantments.PUNCH);
        boolean flamed = enchLevel(stack, Enchantments.FLAME) > 0;

        SpringFlowerArrowType[] types = SpringFlowerArrowType.values();
        // The window is claimed once per volley, so the multishot copies of one slot share a type
        // and do not advance the cycle.
        int window = takeVolleyWindow(count);
        for (int slot = 0; slot < count; slot++) {
            SpringFlowerArrowType type = types[(window + slot) % types.length];
            // Centres the fan on the aim; with count 3 the slots map to -1, 0 and +1 steps.
            float yawOffset = count > 1 ? (slot - (count - 1) / 2f) * FAN_YAW_STEP : 0f;
            if (multishot) {
                for (float pitchOffset : BURST_PITCH_OFFSETS) {
                    fireOnePetalArrow(level, shooter, type, yawOffset, pitchOffset, velocity, power,
                            powerLevel, punch, flamed);
                }
            } else {
                fireOnePetalArrow(level, shooter, type, yawOffset, 0f, velocity, power,
                        powerLevel, punch, flamed);
            }
        }
    }

    /** One real petal arrow of the given type, aimed with the given offsets. */
    private void fireOnePetalArrow(Level level, LivingEntity shooter, SpringFlowerArrowType type,
                                   float yawOffset, float pitchOffset, float velocity, float power,
                                   int powerLevel, int punch, boolean flamed) {
        SpringFlowerArrowEntity arrow = type.create(level, shooter);
        arrow.shootFromRotation(shooter, shooter.getXRot() + pitchOffset,
                shooter.getYRot() + yawOffset, 0f, velocity, 0f);
        // Every petal from this method is flagged, including a single-petal player shot.
        arrow.volleyExtra = true;

        // Base damage is divided by 6; for example, THUNDER's 20 gives about 3.33, plus 1.5 at
        // Power II.
        double damage = type.baseDamage / 6.0;
        if (powerLevel > 0) damage += (powerLevel * 0.5 + 0.5) / 2.0;
        arrow.setBaseDamage(damage);
        // Ignites for 100 seconds, not ticks; in practice this lasts for the petal's whole life.
        if (flamed) arrow.igniteForSeconds(100);

        level.addFreshEntity(arrow);
    }

    /**
     * Replaces a vanilla arrow shot with this item by a petal of the next type
     * in the rotation, keeping the arrow's position and base damage.
     */
    @Override
    public AbstractArrow customArrow(AbstractArrow arrow, ItemStack stack, ItemStack ammo) {
        // Returns petals unchanged and skips the client, so the shared rotation advances only once
        // per server shot.
        if (arrow instanceof SpringFlowerArrowEntity || arrow.level().isClientSide) return arrow;
        if (!(arrow.getOwner() instanceof LivingEntity owner)) return arrow;

        SpringFlowerArrowType[] types = SpringFlowerArrowType.values();
        // Takes a single type from the shared rotation, so vanilla-route shots advance the same
        // cycle as volleys.
        SpringFlowerArrowType type = types[takeVolleyWindow(REGULAR_VOLLEY)];
        SpringFlowerArrowEntity petal = type.create(arrow.level(), owner);
        petal.setPos(arrow.getX(), arrow.getY(), arrow.getZ());
        petal.setBaseDamage(arrow.getBaseDamage());
        ItemStack fan = SpringFlowerMobSupport.heldFan(owner);
        // The petal burns if the arrow was burning or the held fan has Flame.
        boolean flame = arrow.isOnFire()
                || (!fan.isEmpty() && enchLevel(fan, Enchantments.FLAME) > 0);
        if (flame) petal.igniteForSeconds(100);
        return petal;
    }

    /** Every enchantment except Infinity, Mending and Unbreaking. */
    @Override
    public boolean supportsEnchantment(ItemStack stack, Holder<Enchantment> enchantment) {
        return !(enchantment.is(Enchantments.INFINITY)
                || enchantment.is(Enchantments.MENDING)
                || enchantment.is(Enchantments.UNBREAKING));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext level, List<Component> tooltip, TooltipFlag flag) {
        String k = "item.touhou_little_maid_personality.spring_flower.tooltip.";
        tooltip.add(Component.translatable(k + "forest").withStyle(ChatFormatting.DARK_GREEN));
        tooltip.add(Component.translatable(k + "master").withStyle(ChatFormatting.GRAY));
    }

    // ──────────────────────────────────────────────────────────────────────
    //  Helpers
    // ──────────────────────────────────────────────────────────────────────

    public static int enchLevel(ItemStack stack, ResourceKey<Enchantment> key) {
        // Matches by registry key rather than holder identity, and returns 0 when the enchantment
        // is absent.
        for (var entry : stack.getEnchantments().entrySet()) {
            if (entry.getKey().unwrapKey().filter(k -> k.equals(key)).isPresent()) {
                return entry.getValue();
            }
        }
        return 0;
    }
}
