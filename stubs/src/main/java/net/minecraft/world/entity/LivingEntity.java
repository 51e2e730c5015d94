// Stand-in for Minecraft's living entity: health, attributes, effects, equipment, item use and damage. Damage,
// death, drops, effects and item use post NeoForge's events through CommonHooks.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeHooks;
import net.neoforged.neoforge.common.CommonHooks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private float health;
    private float lastHurt;
    private boolean dead;
    private BlockPos sleepingPos;
    private final Brain<?> brain = new Brain<>();
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;
    private LivingEntity lastHurtByMob;
    public float f_20883_;
    public float f_20885_;
    public float f_20900_;
    public float f_20902_;
    public int hurtTime;
    public int f_20916_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier defaults = DefaultAttributes.getSupplier(type);
        if (defaults != null) {
            defaults.baseValues().forEach((attribute, value) -> m_21051_(attribute).setBaseValue(value));
        }
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS);
    }

    /** The entity's instance of the attribute; made on first use with the attribute's default base value. */
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return m_21051_(attribute.value());
    }

    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return m_21133_(attribute.value());
    }

    public double m_21133_(Attribute attribute) {
        return m_21051_(attribute).getValue();
    }

    public float getHealth() {
        return health;
    }

    public float m_21223_() {
        return getHealth();
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public void m_21153_(float health) {
        setHealth(health);
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public float m_21233_() {
        return getMaxHealth();
    }

    public void heal(float amount) {
        amount = ForgeHooks.onLivingHeal(this, amount);
        if (health > 0.0F && amount > 0.0F) {
            setHealth(health + amount);
        }
    }

    public void m_5634_(float amount) {
        heal(amount);
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && !isDeadOrDying();
    }

    /** Applies damage through NeoForge's damage events; returns whether any was taken. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage goes onto health as given: unlike Minecraft, there is no armor, enchantment,
        // resistance, absorption or shield reduction, and no knockback or hurt sound.
        if (level().isClientSide() || isDeadOrDying() || isInvulnerable() && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        amount = CommonHooks.onLivingIncomingDamage(this, source, amount);
        if (amount < 0.0F || !ForgeHooks.onLivingAttack(this, source, amount)) {
            return false;
        }
        syncTwinFields();
        float dealt;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) {
                return false;
            }
            dealt = amount - lastHurt;
        } else {
            dealt = amount;
            invulnerableTime = 20;
            f_19802_ = 20;
            hurtTime = 10;
        }
        lastHurt = amount;
        if (source.getEntity() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
        }
        // The hurt event comes where the damage is applied: a cancelled one still leaves a hit that landed.
        dealt = ForgeHooks.onLivingHurt(this, source, dealt);
        if (dealt > 0.0F) {
            dealt = CommonHooks.onLivingDamagePre(this, source, ForgeHooks.onLivingDamage(this, source, dealt));
            if (dealt > 0.0F) {
                setHealth(health - dealt);
            }
            CommonHooks.onLivingDamagePost(this, source, dealt);
        }
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    /**
     * Minecraft keeps the body for a short death animation and drops loot-table items and
     * experience; here only the items from dropEquipment drop, and the entity is removed at once.
     */
    public void die(DamageSource source) {
        if (dead || CommonHooks.onLivingDeath(this, source) || !ForgeHooks.onLivingDeath(this, source)) {
            return;
        }
        if (!isDeadOrDying()) {
            return;
        }
        dead = true;
        List<ItemEntity> drops = new ArrayList<>();
        dropEquipment(drops);
        if (!CommonHooks.onLivingDrops(this, source, drops) && ForgeHooks.onLivingDrops(this, drops)) {
            drops.forEach(level()::addFreshEntity);
        }
        remove(RemovalReason.KILLED);
    }

    /** What a death drops beside the loot table (nothing for most entities). */
    protected void dropEquipment(List<ItemEntity> drops) {
    }

    protected net.minecraft.sounds.SoundEvent m_7975_(DamageSource source) {
        return null;
    }

    protected net.minecraft.sounds.SoundEvent m_5592_() {
        return null;
    }

    protected net.minecraft.sounds.SoundEvent m_7838_(ItemStack stack) {
        return null;
    }

    public net.minecraft.world.entity.MobType getMobType() {
        return m_6336_();
    }

    public net.minecraft.world.entity.MobType m_6336_() {
        return net.minecraft.world.entity.MobType.UNDEFINED;
    }

    /** The entity type's loot table id, entities/<type path>. */
    public net.minecraft.resources.ResourceLocation getLootTable() {
        net.minecraft.resources.ResourceLocation type = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(getType());
        return type == null ? null : type.withPrefix("entities/");
    }

    public net.minecraft.resources.ResourceLocation m_5743_() {
        return getLootTable();
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public void setLastHurtByMob(LivingEntity mob) {
        this.lastHurtByMob = mob;
    }

    /**
     * Minecraft merges a new instance into an existing one of the same effect, keeping the
     * stronger or longer parts; this stub replaces the existing one whole unless its amplifier is
     * higher, in which case the new one is refused.
     */
    public boolean addEffect(MobEffectInstance instance) {
        if (!CommonHooks.canApplyEffect(this, instance)) {
            return false;
        }
        MobEffectInstance old = effects.get(instance.getEffect());
        if (old != null && old.getAmplifier() > instance.getAmplifier()) {
            return false;
        }
        effects.put(instance.getEffect(), instance);
        instance.getEffect().value().addAttributeModifiers(this, instance.getAmplifier());
        CommonHooks.onEffectAdded(this, instance);
        return true;
    }

    public boolean m_7292_(MobEffectInstance instance) {
        return addEffect(instance);
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return effects.containsKey(effect);
    }

    public boolean m_21023_(MobEffect effect) {
        return effects.keySet().stream().anyMatch(h -> h.value() == effect);
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return effects.get(effect);
    }

    public MobEffectInstance m_21124_(MobEffect effect) {
        return effects.values().stream().filter(e -> e.m_19544_() == effect).findFirst().orElse(null);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = effects.remove(effect);
        if (removed != null) {
            effect.value().removeAttributeModifiers(this);
        }
        return removed != null;
    }

    public boolean m_21195_(MobEffect effect) {
        return effects.keySet().stream().filter(h -> h.value() == effect).findFirst().map(this::removeEffect).orElse(false);
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return effects.values();
    }

    public Collection<MobEffectInstance> m_21220_() {
        return getActiveEffects();
    }

    @Override
    public void tick() {
        if (ForgeHooks.onLivingTick(this)) {
            super.tick();
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (hurtTime > 0) {
            hurtTime--;
        }
        f_20916_ = hurtTime;
        for (MobEffectInstance instance : new ArrayList<>(effects.values())) {
            MobEffect effect = instance.getEffect().value();
            boolean goesOn = true;
            if (effect.isInstantenous() || effect.shouldApplyEffectTickThisTick(instance.getDuration(), instance.getAmplifier())) {
                goesOn = effect.applyEffectTick(this, instance.getAmplifier());
            }
            if (!goesOn || !instance.tick()) {
                removeEffect(instance.getEffect());
            }
        }
        updateHeldModifiers();
        if (!useItem.isEmpty() && --useItemRemaining <= 0) {
            completeUsingItem();
        }
    }

    private ItemStack lastMainHand = ItemStack.EMPTY;

    /** The main-hand item's attribute modifiers apply while it is held, applied again when its item, count or data change. */
    protected void updateHeldModifiers() {
        // Only the main hand is tracked here, while Minecraft reapplies the modifiers of every
        // equipment slot, armor included.
        ItemStack now = getMainHandItem();
        if (ItemStack.matches(now, lastMainHand)) {
            return;
        }
        applyModifiers(lastMainHand, false);
        applyModifiers(now, true);
        lastMainHand = now.copy();
    }

    private void applyModifiers(ItemStack stack, boolean add) {
        if (stack.isEmpty()) {
            return;
        }
        net.minecraft.world.item.component.ItemAttributeModifiers modifiers = stack.get(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS);
        java.util.List<net.minecraft.world.item.component.ItemAttributeModifiers.Entry> entries = new ArrayList<>(
                modifiers == null ? java.util.List.of() : modifiers.modifiers());
        for (var forge : ForgeHooks.getAttributeModifiers(stack, EquipmentSlot.MAINHAND)) {
            entries.add(new net.minecraft.world.item.component.ItemAttributeModifiers.Entry(
                    net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE.wrapAsHolder(forge.attribute()), forge.modifier(),
                    net.minecraft.world.entity.EquipmentSlotGroup.MAINHAND));
        }
        for (net.minecraft.world.item.component.ItemAttributeModifiers.Entry entry : entries) {
            if (!entry.slot().test(EquipmentSlot.MAINHAND)) {
                continue;
            }
            AttributeInstance instance = getAttribute(entry.attribute());
            if (entry.modifier().m_22209_() != null) {
                instance.m_22120_(entry.modifier().m_22209_());
            } else {
                instance.removeModifier(entry.modifier().id());
            }
            if (add) {
                instance.addTransientModifier(entry.modifier());
            }
        }
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return getItemInHand(hand);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack m_21205_() {
        return getMainHandItem();
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack m_21206_() {
        return getOffhandItem();
    }

    /** Starts using the item in the hand; it finishes after its use duration in ticks. */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) {
            return;
        }
        int duration = CommonHooks.onItemUseStart(this, stack, stack.getUseDuration(this));
        duration = duration < 0 ? duration : ForgeHooks.onItemUseStart(this, stack, duration);
        if (duration < 0) {
            return;
        }
        useItem = stack;
        usedHand = hand;
        useItemRemaining = duration;
        if (duration == 0) {
            completeUsingItem();
        }
    }

    public void m_6672_(InteractionHand hand) {
        startUsingItem(hand);
    }

    protected void completeUsingItem() {
        ItemStack used = useItem;
        useItem = ItemStack.EMPTY;
        ItemStack before = used.copy();
        ItemStack result = used.getItem().finishUsingItem(used, level(), this);
        result = ForgeHooks.onItemUseFinish(this, before, 0, CommonHooks.onItemUseFinish(this, before, 0, result));
        if (result != used) {
            setItemInHand(usedHand, result);
        }
    }

    /** Lets go of the item in use before it finishes. */
    public void releaseUsingItem() {
        if (!useItem.isEmpty()) {
            ItemStack used = useItem;
            useItem = ItemStack.EMPTY;
            used.getItem().releaseUsing(used, level(), this, useItemRemaining);
        }
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public boolean m_6117_() {
        return isUsingItem();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public InteractionHand getUsedItemHand() {
        return usedHand;
    }

    public InteractionHand m_7655_() {
        return getUsedItemHand();
    }

    public int getUseItemRemainingTicks() {
        return useItemRemaining;
    }

    /** Eats the stack: one item is used up. */
    public ItemStack eat(Level level, ItemStack food) {
        // Minecraft also applies the food's effects and plays the eating sound; this stub only
        // shrinks the stack, and the overload below ignores the food properties.
        food.shrink(1);
        return food;
    }

    public ItemStack eat(Level level, ItemStack food, net.minecraft.world.food.FoodProperties properties) {
        return eat(level, food);
    }

    public boolean isHolding(java.util.function.Predicate<ItemStack> test) {
        return test.test(getMainHandItem()) || test.test(getOffhandItem());
    }

    public Brain<?> getBrain() {
        return brain;
    }

    public Brain<?> m_6274_() {
        return getBrain();
    }

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    public boolean m_5803_() {
        return isSleeping();
    }

    /** Lies down at the position (a bed, or wherever the entity is). */
    public void startSleeping(BlockPos pos) {
        // Minecraft sets a sleeper 0.6875 above the block and marks the bed occupied; this stub
        // sets it level with the block's bottom and leaves the block as it is.
        sleepingPos = pos;
        setPos(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
        setPose(Pose.SLEEPING);
    }

    public void stopSleeping() {
        sleepingPos = null;
        setPose(Pose.STANDING);
    }

    public Optional<BlockPos> getSleepingPos() {
        return Optional.ofNullable(sleepingPos);
    }

    public Optional<BlockPos> m_21257_() {
        return getSleepingPos();
    }

    public boolean isFallFlying() {
        // Fixed false here, where Minecraft reads the entity's gliding flag.
        return false;
    }

    public boolean m_21255_() {
        return isFallFlying();
    }

    public boolean onClimbable() {
        // Fixed false here, where Minecraft checks the block at the entity's feet for climbable
        // blocks such as ladders.
        return false;
    }

    public boolean m_6147_() {
        return onClimbable();
    }

    public boolean isBaby() {
        return false;
    }

    public boolean m_6162_() {
        return isBaby();
    }

    public void setYBodyRot(float rot) {
        f_20883_ = rot;
    }

    public void setYHeadRot(float rot) {
        f_20885_ = rot;
    }

    /** The invulnerability ticks are kept under two names; a caller lowering either one lowers both. */
    protected void syncTwinFields() {
        invulnerableTime = Math.min(invulnerableTime, f_19802_);
        f_19802_ = invulnerableTime;
    }

    public ItemStack m_6844_(EquipmentSlot slot) {
        return getItemBySlot(slot);
    }

    public ItemStack m_21211_() {
        return getUseItem();
    }

    public int m_21212_() {
        return getUseItemRemainingTicks();
    }

    /** Ticks spent dying. */
    public int deathTime;

    /** Extra health that takes damage first; nothing in this host grants any. */
    private float absorptionAmount;

    public float getAbsorptionAmount() {
        return absorptionAmount;
    }

    public boolean m_21093_(java.util.function.Predicate<ItemStack> test) {
        return isHolding(test);
    }

    /** Whether no solid block stands between this entity's eyes and the other's, stepping along the line. */
    public boolean hasLineOfSight(net.minecraft.world.entity.Entity other) {
        // Minecraft ray-clips against block collision shapes; this stub instead tests isSolid at
        // points spaced a quarter block apart.
        if (other.level() != level()) {
            return false;
        }
        net.minecraft.world.phys.Vec3 from = new net.minecraft.world.phys.Vec3(getX(), getEyeY(), getZ());
        net.minecraft.world.phys.Vec3 to = new net.minecraft.world.phys.Vec3(other.getX(), other.getEyeY(), other.getZ());
        double distance = from.distanceTo(to);
        if (distance > 128.0D) {
            return false;
        }
        int steps = (int) Math.ceil(distance * 4.0D);
        for (int i = 1; i < steps; i++) {
            net.minecraft.world.phys.Vec3 at = from.lerp(to, i / (double) steps);
            if (level().getBlockState(net.minecraft.core.BlockPos.containing(at.x, at.y, at.z)).isSolid()) {
                return false;
            }
        }
        return true;
    }

    public boolean m_142582_(net.minecraft.world.entity.Entity other) {
        return hasLineOfSight(other);
    }
    /** Pushes the entity away from the direction (x, z) with the strength. */
    public void knockback(double strength, double x, double z) {
        // Knockback resistance is not applied here, and the upward push is added even in midair,
        // where Minecraft keeps the vertical motion.
        double length = Math.sqrt(x * x + z * z);
        if (strength <= 0.0D || length < 1.0E-5D) {
            return;
        }
        net.minecraft.world.phys.Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x / 2.0D - x / length * strength, Math.min(0.4D, motion.y / 2.0D + strength),
                motion.z / 2.0D - z / length * strength);
        hurtMarked = true;
    }

    public boolean removeAllEffects() {
        boolean any = false;
        for (Holder<MobEffect> effect : new java.util.ArrayList<>(effects.keySet())) {
            any |= removeEffect(effect);
        }
        return any;
    }

    public void clearFire() {
        setRemainingFireTicks(0);
    }

    /** Whether healing hurts the entity and harming heals it: the undead. */
    public boolean isInvertedHealAndHarm() {
        return getMobType() == net.minecraft.world.entity.MobType.UNDEAD;
    }

    /** Starts the arm-swing animation of the hand. */
    public void swing(net.minecraft.world.InteractionHand hand) {
    }

    /**
     * Moves to the column at (x, z), standing on the first solid block at or below y; fails (and stays) when
     * there is none or the spot is not free.
     */
    public boolean randomTeleport(double x, double y, double z, boolean showParticles) {
        // Minecraft also checks the entity's collision box against the world and shows the
        // teleport particles; here only the two blocks at the spot are tested with isSolid, and
        // showParticles is ignored.
        Level level = level();
        net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.containing(x, y, z);
        while (pos.getY() > level.getMinBuildHeight() && !level.getBlockState(pos.below()).isSolid()) {
            pos = pos.below();
        }
        if (pos.getY() <= level.getMinBuildHeight() || !level.hasChunkAt(pos)
                || level.getBlockState(pos).isSolid() || level.getBlockState(pos.above()).isSolid()) {
            return false;
        }
        teleportTo(x, pos.getY(), z);
        return true;
    }

}
