// Stand-in for Minecraft's living entity: health, effects, equipment, eating, sleeping, its brain and damage.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float maxHealth = 20.0F;
    private boolean dead;
    private ItemStack useItem = ItemStack.EMPTY;
    private BlockPos sleepingPos;
    private final Brain<?> brain = new Brain<>();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = maxHealth;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() {
        return maxHealth;
    }

    public void setMaxHealth(float maxHealth) {
        this.maxHealth = maxHealth;
    }

    public void heal(float amount) {
        if (health > 0.0F) {
            setHealth(health + amount);
        }
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && !isDeadOrDying();
    }

    /** Applies damage; returns whether any was taken. */
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide() || isDeadOrDying() || amount <= 0.0F) {
            return false;
        }
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled()) {
            return false;
        }
        float damage = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, new DamageContainer(source, incoming.getAmount())))
                .getNewDamage();
        setHealth(health - Math.max(0.0F, damage));
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    /** Dies unless a LivingDeathEvent listener cancels the death. */
    public void die(DamageSource source) {
        if (!dead && !NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            dead = true;
            remove(RemovalReason.KILLED);
        }
    }

    public boolean addEffect(MobEffectInstance instance) {
        effects.put(instance.getEffect(), instance);
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return effects.containsKey(effect);
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return effects.get(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return effects.remove(effect) != null;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return effects.values();
    }

    @Override
    public void tick() {
        super.tick();
        for (MobEffectInstance instance : new ArrayList<>(effects.values())) {
            boolean goesOn = instance.getEffect().value().applyEffectTick(this, instance.getAmplifier());
            if (!goesOn || !instance.tick()) {
                effects.remove(instance.getEffect());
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

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public void startUsingItem(InteractionHand hand) {
        useItem = getItemInHand(hand);
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    /** Eats the stack: one item is used up. */
    public ItemStack eat(Level level, ItemStack food) {
        food.shrink(1);
        return food;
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
        sleepingPos = pos;
        setPos(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
    }

    public void stopSleeping() {
        sleepingPos = null;
    }

    public Optional<BlockPos> getSleepingPos() {
        return Optional.ofNullable(sleepingPos);
    }

    public Optional<BlockPos> m_21257_() {
        return getSleepingPos();
    }
}
