/*
 * Defines a trading mob whose offers are appended from HoyiTradeTable; it returns no offspring and
 * rewards nothing on a completed trade. Each m_8107_ call, while the level's f_46443_ flag is
 * false, runs three timers in a fixed order: the despawn countdown, the idle chat timer and a
 * chunk taunt that retargets live monsters every 20 ticks. say() is shared by the idle timer and
 * the hurt override, and it reaches only players within CHAT_RADIUS. Both counters are written to
 * and read back from NBT, so they persist across saves.
 */
package cn.ixvemex.touhou_little_maid_personality.hoyi;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.InteractGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.LookAtTradingPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.TemptGoal;
import net.minecraft.world.entity.ai.goal.TradeWithPlayerGoal;
import net.minecraft.world.entity.ai.goal.UseItemGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * 后羿 — Hoyi trader NPC built on {@link AbstractVillager}, with offers rolled
 * from {@link HoyiTradeTable}.
 *
 * <p>Mechanics: despawns when its despawn delay runs out; tempted by baked
 * potatoes; speaks idle and hurt lines to nearby players; every living monster
 * in his chunk is made to target him.
 */
public class HoyiEntity extends AbstractVillager {

    /**
     * Exposed for callers of setDespawnDelay; it is not read inside this class, and the field
     * itself starts at 0.
     */
    public static final int DESPAWN_DELAY_TICKS = 48_000;

    private static final double TEMPT_SPEED = 0.35D;
    /** Idle line: 400–800 ticks (~20–40 s) between rolls. */
    private static final int IDLE_TALK_MIN_TICKS = 400;
    private static final int IDLE_TALK_MAX_TICKS = 800;
    /**
     * About one roll in three, checked each time the idle timer runs out.
     */
    private static final float IDLE_TALK_CHANCE = 0.33333334F;

    /** Maximum distance at which others still hear Hoyi chat. */
    private static final double CHAT_RADIUS = 32.0D;

    /** Chat prefix plus the hurt and idle lines. */
    private static final String LANG_SAY = "entity.touhou_little_maid_personality.hoyi.say";
    private static final String LANG_LINE_HURT = "entity.touhou_little_maid_personality.hoyi.line.hurt";
    private static final String LANG_LINE_IDLE = "entity.touhou_little_maid_personality.hoyi.line.idle";

    private int despawnDelay;
    /**
     * -1 means no delay has been drawn yet; the first tick after spawning or after loading such a
     * value draws one instead of counting down.
     */
    private int idleTalkCooldown = -1;

    public HoyiEntity(EntityType<? extends HoyiEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Starts from Mob.m_21552_() and sets two attributes to 1.0 and 0.7; HoyiRegistry puts the
     * built table onto the entity type.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 1.0D)
                .m_22268_(Attributes.f_22279_, 0.7D);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // The two priority-0 item goals have mirrored conditions on m_20145_(), one needing it
        // false and the other true, so at most one predicate holds at any time.
        this.f_21345_.m_25352_(0, new UseItemGoal<>(this,
                PotionUtils.m_43549_(new ItemStack(Items.f_42589_), Potions.f_43605_),
                SoundEvents.f_12584_,
                entity -> entity.m_9236_().m_46462_() && !entity.m_20145_()));
        this.f_21345_.m_25352_(0, new UseItemGoal<>(this, new ItemStack(Items.f_42455_),
                SoundEvents.f_12589_,
                entity -> entity.m_9236_().m_46461_() && entity.m_20145_()));
        this.f_21345_.m_25352_(1, new BakedPotatoTemptGoal(this));
        this.f_21345_.m_25352_(1, new TradeWithPlayerGoal(this));
        this.f_21345_.m_25352_(1, new AvoidEntityGoal<>(this, Zombie.class, 8.0F, 0.5D, 0.5D));
        this.f_21345_.m_25352_(1, new PanicGoal(this, 0.5D));
        this.f_21345_.m_25352_(1, new LookAtTradingPlayerGoal(this));
        this.f_21345_.m_25352_(4, new MoveTowardsRestrictionGoal(this, 0.35D));
        this.f_21345_.m_25352_(8, new WaterAvoidingRandomStrollGoal(this, 0.35D));
        this.f_21345_.m_25352_(9, new InteractGoal(this, Player.class, 3.0F, 1.0F));
        this.f_21345_.m_25352_(10, new LookAtPlayerGoal(this, Mob.class, 8.0F));
    }

    @Override
    public AgeableMob m_142606_(ServerLevel level, AgeableMob other) {
        // Returns no offspring for any partner.
        return null;
    }

    @Override
    public boolean m_7826_() {
        return false;
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        ItemStack itemstack = player.m_21120_(hand);
        // Holding the compared item, or any of the three state checks, hands the interaction to
        // the superclass without opening trade.
        if (itemstack.m_150930_(Items.f_42601_) || !this.m_6084_() || this.m_35306_() || this.m_6162_()) {
            return super.m_6071_(player, hand);
        }
        if (hand == InteractionHand.MAIN_HAND) {
            player.m_36220_(Stats.f_12940_);
        }
        if (!this.m_9236_().f_46443_) {
            // With no offers the call is consumed on this side without assigning a trading player.
            if (this.m_6616_().isEmpty()) {
                return InteractionResult.CONSUME;
            }
            this.m_7189_(player);
            // Opens the merchant screen for the player with this mob's display name and a level
            // argument of 1.
            this.m_45301_(player, this.m_5446_(), 1);
        }
        // The result depends on which side the level is, so both sides agree that the interaction
        // was handled.
        return InteractionResult.m_19078_(this.m_9236_().f_46443_);
    }

    @Override
    protected void m_7604_() {
        // Hoyi's offers are rolled from HoyiTradeTable.
        this.m_6616_().addAll(HoyiTradeTable.rollOffers(this.f_19796_));
    }

    @Override
    protected void m_8058_(MerchantOffer offer) {
        // No trade XP is rewarded for Hoyi.
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (!this.m_9236_().f_46443_) {
            maybeDespawn();
            tickIdleTalk();
            // Order matters: a Hoyi removed by maybeDespawn still runs the chat and taunt steps
            // for the rest of this call.
            tickTauntChunk();
        }
    }

    /**
     * Every 20 ticks, every living monster in his chunk that is not already
     * targeting Hoyi is made to target him.
     */
    private void tickTauntChunk() {
        // Runs once every 20 ticks of this mob's tick count, keeping the area query infrequent.
        if (this.f_19797_ % 20 != 0) {
            return;
        }
        int chunkSize = 16;
        // Shifting right then left by 4 rounds down to a multiple of 16, also for negatives: x =
        // -5 gives -16, so the box spans x -16 to 0.
        int cx = (this.m_20183_().m_123341_() >> 4) << 4;
        int cz = (this.m_20183_().m_123343_() >> 4) << 4;
        // The box covers the level's full reported height between its two bound calls, not just
        // the mob's own height.
        AABB chunkBox = new AABB(
                cx,
                this.m_9236_().m_141937_(),
                cz,
                cx + chunkSize,
                this.m_9236_().m_151558_(),
                cz + chunkSize);
        for (Monster monster : this.m_9236_().m_45976_(Monster.class, chunkBox)) {
            if (!monster.m_6084_()) {
                continue;
            }
            // Monsters already targeting Hoyi are skipped, so the target is not reset on each
            // pass.
            if (monster.m_5448_() == this) {
                continue;
            }
            monster.m_6710_(this);
        }
    }

    private void maybeDespawn() {
        // A delay of 0 never counts down, so a Hoyi whose delay was never set stays; the count
        // pauses while m_35306_() is true, and a delay of 1 reaches 0 on the next call and
        // despawns.
        if (despawnDelay > 0 && !this.m_35306_() && --despawnDelay == 0) {
            this.m_5496_(SoundEvents.f_12584_, 1.0F, 1.0F);
            // Particles are sent only when the level is a ServerLevel; the sound and removal
            // happen either way.
            if (this.m_9236_() instanceof ServerLevel serverlevel) {
                serverlevel.m_8767_(ParticleTypes.f_123796_,
                        this.m_20185_(), this.m_20186_() + 1.0D, this.m_20189_(),
                        12, 0.4D, 0.6D, 0.4D, 0.02D);
            }
            this.m_146870_();
        }
    }

    private void tickIdleTalk() {
        if (idleTalkCooldown < 0) {
            idleTalkCooldown = nextIdleTalkDelay();
            return;
        }
        // Pre-decrement: a cooldown of 1 reaches 0 here and falls through to the roll on this
        // call.
        if (--idleTalkCooldown > 0) {
            return;
        }
        // The next delay is drawn before the roll, so a failed roll still waits a full new
        // interval.
        idleTalkCooldown = nextIdleTalkDelay();
        if (this.f_19796_.m_188501_() < IDLE_TALK_CHANCE) {
            say(LANG_LINE_IDLE);
        }
    }

    private int nextIdleTalkDelay() {
        // 400 plus m_188503_(401); for example, a draw of 150 gives a delay of 550 ticks, within
        // the documented 400–800 range.
        return IDLE_TALK_MIN_TICKS + this.f_19796_.m_188503_(IDLE_TALK_MAX_TICKS - IDLE_TALK_MIN_TICKS + 1);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // A line is spoken only when the superclass accepts the hit, so rejected damage stays
        // silent.
        boolean hit = super.m_6469_(source, amount);
        if (hit) {
            say(LANG_LINE_HURT);
        }
        return hit;
    }

    /** Sends a prefixed chat line to players within CHAT_RADIUS (server only). */
    private void say(String line) {
        if (this.m_9236_().f_46443_) {
            return;
        }
        // The line key is nested as an argument inside the prefix key, so the translation of
        // LANG_SAY decides where the line appears.
        Component msg = Component.m_237110_(LANG_SAY, Component.m_237115_(line));
        for (Player player : this.m_9236_().m_6907_()) {
            // The distance is compared with CHAT_RADIUS squared, 1024, which avoids a square root
            // per player.
            if (player.m_20280_(this) <= CHAT_RADIUS * CHAT_RADIUS) {
                player.m_5661_(msg, false);
            }
        }
    }

    @Override
    public void m_7380_(CompoundTag nbt) {
        super.m_7380_(nbt);
        nbt.m_128405_("DespawnDelay", despawnDelay);
        nbt.m_128405_("IdleTalkCooldown", idleTalkCooldown);
    }

    @Override
    public void m_7378_(CompoundTag nbt) {
        super.m_7378_(nbt);
        // Each value is read only if a numeric tag is present, so older saves without these keys
        // keep the field defaults of 0 and -1.
        if (nbt.m_128425_("DespawnDelay", Tag.TAG_ANY_NUMERIC)) {
            this.despawnDelay = nbt.m_128451_("DespawnDelay");
        }
        if (nbt.m_128425_("IdleTalkCooldown", Tag.TAG_ANY_NUMERIC)) {
            this.idleTalkCooldown = nbt.m_128451_("IdleTalkCooldown");
        }
        // Clamps the value from m_146764_() to at least 0 and writes it back, so a negative stored
        // value is not kept after loading.
        this.m_146762_(Math.max(0, this.m_146764_()));
    }

    @Override
    public boolean m_6785_(double distSq) {
        // Returns false for every distance.
        return false;
    }

    public void setDespawnDelay(int value) {
        this.despawnDelay = value;
    }

    public int getDespawnDelay() {
        return this.despawnDelay;
    }

    @Override
    protected SoundEvent m_7515_() {
        // The ambient sound switches on m_35306_(), the same check that pauses the despawn
        // countdown.
        return this.m_35306_() ? SoundEvents.f_12538_ : SoundEvents.f_12582_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12583_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource damageSource) {
        return SoundEvents.f_12587_;
    }

    @Override
    protected SoundEvent m_7838_(ItemStack stack) {
        return stack.m_150930_(Items.f_42455_) ? SoundEvents.f_12585_ : SoundEvents.f_12586_;
    }

    @Override
    protected SoundEvent m_6068_(boolean valued) {
        return valued ? SoundEvents.f_12588_ : SoundEvents.f_12539_;
    }

    @Override
    public SoundEvent m_7596_() {
        return SoundEvents.f_12539_;
    }

    /** Tempted by baked potatoes only, and not while trading. */
    private static final class BakedPotatoTemptGoal extends TemptGoal {

        BakedPotatoTemptGoal(HoyiEntity hoyi) {
            super(hoyi, TEMPT_SPEED, Ingredient.m_43929_(Items.f_42674_), false);
        }

        @Override
        public boolean m_8036_() {
            // Both overridden checks gate on trading, so a tempt that is already running stops as
            // soon as trading begins.
            return !tradingBlocked() && super.m_8036_();
        }

        @Override
        public boolean m_8045_() {
            return !tradingBlocked() && super.m_8045_();
        }

        private boolean tradingBlocked() {
            // The mob is always a HoyiEntity, passed in from the constructor, so the instanceof
            // check only binds the cast.
            return this.f_25924_ instanceof AbstractVillager villager && villager.m_35306_();
        }
    }
}
