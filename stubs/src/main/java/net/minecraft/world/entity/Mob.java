// Stand-in for Minecraft's mob: a living entity with goals, a navigation, a target, a home area it keeps to and
// the sounds it makes. 1.20 subclasses override the obfuscated hooks.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector f_21345_ = goalSelector;
    public final GoalSelector targetSelector = new GoalSelector();
    private final PathNavigation navigation = new PathNavigation(this);
    private LivingEntity target;
    private BlockPos restrictCenter = BlockPos.ZERO;
    private int restrictRadius = -1;
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        // Goals are registered on both sides here; Minecraft registers them only when the level is
        // not client-side.
        registerGoals();
    }

    protected void registerGoals() {
        m_8099_();
    }

    protected void m_8099_() {
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return createLivingAttributes().add(Attributes.ATTACK_DAMAGE).add(Attributes.ATTACK_SPEED);
    }

    public static AttributeSupplier.Builder m_21552_() {
        return createMobAttributes();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!level().isClientSide()) {
            // In this stub aiStep runs on the server only; in Minecraft it runs on both sides, and
            // the goals tick in serverAiStep.
            aiStep();
        }
    }

    /** The mob's own part of a tick: its goals and its walking, unless it has no AI. */
    public void aiStep() {
        m_8107_();
    }

    public void m_8107_() {
        if (!noAi) {
            goalSelector.tick();
            targetSelector.tick();
            navigation.tick();
        }
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public PathNavigation m_21573_() {
        return getNavigation();
    }

    public LivingEntity getTarget() {
        return target;
    }

    public LivingEntity m_5448_() {
        return getTarget();
    }

    /** Changes the target as the target change events allow. */
    public void setTarget(LivingEntity target) {
        LivingEntity changed = net.neoforged.neoforge.common.CommonHooks.onChangeTarget(this, target);
        this.target = net.minecraftforge.common.ForgeHooks.onLivingChangeTarget(this, this.target, changed);
    }

    public void m_6710_(LivingEntity target) {
        setTarget(target);
    }

    public boolean canAttack(LivingEntity target) {
        return target != this && target.isAlive();
    }

    /** Hits the target for the mob's attack damage. */
    public boolean doHurtTarget(Entity target) {
        // This stub only deals the hurt; Minecraft's version also applies knockback and
        // enchantment effects.
        return target.hurt(damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    public boolean isNoAi() {
        return noAi;
    }

    public boolean m_21525_() {
        return isNoAi();
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public void m_21557_(boolean noAi) {
        setNoAi(noAi);
    }

    public boolean m_6785_(double distanceSq) {
        return true;
    }

    /** Keeps the mob within the radius of the centre. */
    public void restrictTo(BlockPos center, int radius) {
        this.restrictCenter = center;
        this.restrictRadius = radius;
    }

    public void m_21446_(BlockPos center, int radius) {
        restrictTo(center, radius);
    }

    public BlockPos getRestrictCenter() {
        return restrictCenter;
    }

    /** The radius of the home area, or -1 when the mob roams freely. */
    public float getRestrictRadius() {
        return restrictRadius;
    }

    public boolean isWithinRestriction() {
        return restrictRadius < 0 || restrictCenter.distSqr(blockPosition()) < (double) restrictRadius * restrictRadius;
    }

    /** A player's use of a hand on this mob. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return m_6071_(player, hand);
    }

    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    protected SoundEvent m_7515_() {
        return null;
    }

    private final net.minecraft.world.entity.ai.control.LookControl lookControl = new net.minecraft.world.entity.ai.control.LookControl(this);

    public net.minecraft.world.entity.ai.control.LookControl getLookControl() {
        return lookControl;
    }

    /** Whether a lead holds the mob; nothing puts mobs on leads in this stand-in host. */
    public boolean isLeashed() {
        return false;
    }

    /** Readies a newly spawned mob; the stand-in mobs need nothing more. */
    public SpawnGroupData finalizeSpawn(net.minecraft.server.level.ServerLevel level, net.minecraft.world.DifficultyInstance difficulty,
                                        MobSpawnType reason, SpawnGroupData groupData) {
        return groupData;
    }
}
