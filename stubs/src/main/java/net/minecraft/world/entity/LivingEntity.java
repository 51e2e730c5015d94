// Stand-in for Minecraft's living entity: health, effects, equipment, eating and damage.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private float health;
    private boolean dead;
    private ItemStack useItem = ItemStack.EMPTY;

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

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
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
        setHealth(health - amount);
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    public void die(DamageSource source) {
        if (!dead) {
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
}
