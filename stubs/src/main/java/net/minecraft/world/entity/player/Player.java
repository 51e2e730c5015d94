// Stand-in for Minecraft's player: inventory (main hand is the selected slot; carried items tick with the player), food, messages shown to them.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final FoodData foodData = new FoodData();
    private final Abilities abilities = new Abilities();
    public int experienceLevel;
    /** The menu the player has open (the inventory menu when none); both names refer to it. */
    public net.minecraft.world.inventory.AbstractContainerMenu containerMenu;
    public net.minecraft.world.inventory.AbstractContainerMenu f_36096_;
    private final String name;

    protected Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
    }

    private int containerCounter;

    public int nextContainerId() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    /** Opens the menu; the menu-open event is posted. */
    public void openMenu(net.minecraft.world.inventory.AbstractContainerMenu menu) {
        this.containerMenu = menu;
        this.f_36096_ = menu;
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerContainerEvent.Open(this, menu));
    }

    /** Closes the open menu; the menu-close event is posted and the inventory menu is open again. */
    public void closeContainer() {
        if (containerMenu != null) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.entity.player.PlayerContainerEvent.Close(this, containerMenu));
        }
        this.containerMenu = inventoryMenu;
        this.f_36096_ = inventoryMenu;
    }

    /** A player's tick also ticks the carried items. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        inventory.tick();
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Inventory m_150109_() {
        return getInventory();
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public Abilities m_150110_() {
        return getAbilities();
    }

    public boolean isCreative() {
        return abilities.instabuild;
    }

    public RandomSource m_217043_() {
        return getRandom();
    }

    public void giveExperienceLevels(int levels) {
        experienceLevel = Math.max(0, experienceLevel + levels);
    }

    public void m_6749_(int levels) {
        giveExperienceLevels(levels);
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    public void awardStat(net.minecraft.stats.Stat<?> stat) {
    }

    public void awardStat(net.minecraft.resources.ResourceLocation custom) {
        awardStat(net.minecraft.stats.Stats.CUSTOM.get(custom));
    }

    public void m_36220_(net.minecraft.resources.ResourceLocation custom) {
        awardStat(custom);
    }

    public FoodData m_36324_() {
        return getFoodData();
    }

    public boolean m_36391_(boolean always) {
        return canEat(always);
    }

    /** The arrows a bow would shoot: the first arrow in the inventory (creative players always have one). */
    public ItemStack getProjectile(ItemStack weapon) {
        // The weapon is ignored and only plain arrows in the main inventory count; Minecraft
        // returns empty for a weapon that shoots nothing, looks in the hands first and accepts any
        // ammunition the weapon supports.
        for (ItemStack stack : inventory.items) {
            if (stack.is(net.minecraft.world.item.Items.ARROW)) {
                return stack;
            }
        }
        return isCreative() ? new ItemStack(net.minecraft.world.item.Items.ARROW) : ItemStack.EMPTY;
    }

    /**
     * Empty in this stub; Minecraft broadcasts an entity event so nearby clients show the item
     * breaking.
     */
    public void broadcastBreakEvent(net.minecraft.world.InteractionHand hand) {
    }

    public void m_21190_(net.minecraft.world.InteractionHand hand) {
        broadcastBreakEvent(hand);
    }

    /** Hits the target with the main hand, as the attack key does, through the attack events. */
    public void attack(net.minecraft.world.entity.Entity target) {
        if (!net.neoforged.neoforge.common.CommonHooks.onPlayerAttackTarget(this, target)
                || !net.minecraftforge.common.ForgeHooks.onPlayerAttackTarget(this, target)) {
            return;
        }
        updateHeldModifiers();
        ItemStack held = getMainHandItem();
        // Only the attack-damage attribute is dealt; Minecraft also scales damage by the attack
        // cooldown and adds enchantment bonuses, critical hits, knockback and sweeping.
        boolean hit = target.hurt(damageSources().playerAttack(this),
                (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE));
        if (hit && !held.isEmpty() && target instanceof net.minecraft.world.entity.LivingEntity living) {
            held.getItem().hurtEnemy(held, living, this);
        }
    }

    /** Uses a hand on an entity, as the use key does: interaction events, then the entity, then the held item. */
    public net.minecraft.world.InteractionResult interactOn(net.minecraft.world.entity.Entity target,
                                                            net.minecraft.world.InteractionHand hand) {
        net.minecraft.world.InteractionResult cancelled = net.neoforged.neoforge.common.CommonHooks.onInteractEntity(this, target, hand);
        if (cancelled == null) {
            cancelled = net.minecraftforge.common.ForgeHooks.onEntityInteract(this, target, hand);
        }
        if (cancelled != null) {
            return cancelled;
        }
        net.minecraft.world.InteractionResult result = target.interact(this, hand);
        if (result.consumesAction()) {
            return result;
        }
        ItemStack held = getItemInHand(hand);
        if (!held.isEmpty() && target instanceof net.minecraft.world.entity.LivingEntity living) {
            return held.getItem().interactLivingEntity(held, this, living, hand);
        }
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** Uses the item in a hand, as the use key does in the air. */
    public InteractionResultHolder<ItemStack> useItem(net.minecraft.world.InteractionHand hand) {
        net.minecraft.world.InteractionResult cancelled = net.minecraftforge.common.ForgeHooks.onRightClickItem(this, hand);
        if (cancelled != null) {
            return new InteractionResultHolder<>(cancelled, getItemInHand(hand));
        }
        InteractionResultHolder<ItemStack> result = getItemInHand(hand).getItem().use(level(), this, hand);
        setItemInHand(hand, result.getObject());
        return result;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    public String getScoreboardName() {
        return name;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getItem(inventory.selected)
                : slot == EquipmentSlot.OFFHAND ? inventory.offhand.get(0)
                : slot.getType() == EquipmentSlot.Type.ARMOR ? inventory.armor.get(armorIndex(slot)) : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) {
            inventory.setItem(inventory.selected, stack);
        } else if (slot == EquipmentSlot.OFFHAND) {
            inventory.offhand.set(0, stack);
        } else if (slot.getType() == EquipmentSlot.Type.ARMOR) {
            inventory.armor.set(armorIndex(slot), stack);
        } else {
            super.setItemSlot(slot, stack);
        }
    }

    /** The armour list runs feet, legs, chest, head. */
    private static int armorIndex(EquipmentSlot slot) {
        return slot.ordinal() - EquipmentSlot.FEET.ordinal();
    }

    public boolean canEat(boolean always) {
        // Unlike Minecraft, which lets an invulnerable player such as one in creative eat at any
        // time, this stub asks only the flag and hunger.
        return always || foodData.needsFood();
    }

    @Override
    public ItemStack eat(Level level, ItemStack food) {
        if (food.getItem().getFoodProperties() != null) {
            foodData.eat(food.getItem().getFoodProperties());
        }
        return super.eat(level, food);
    }

    /** Shows a message to this player, in chat or above the hot bar. */
    public abstract void displayClientMessage(Component message, boolean actionBar);

    public void m_5661_(Component message, boolean actionBar) {
        displayClientMessage(message, actionBar);
    }

    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }

    public void m_213846_(Component message) {
        sendSystemMessage(message);
    }



    /** Drops the stack into the level at the player's feet. */
    public ItemEntity m_36176_(ItemStack stack, boolean randomly) {
        return drop(stack, randomly);
    }

    public ItemEntity drop(ItemStack stack, boolean randomly) {
        if (stack.isEmpty()) {
            return null;
        }
        // The randomly flag is ignored and the item appears at the feet with no motion or pickup
        // delay; Minecraft throws it from just below eye level with a pickup delay, scattering it
        // when the flag is set.
        ItemEntity item = new ItemEntity(level(), getX(), getY(), getZ(), stack);
        item.setThrower(this);
        level().addFreshEntity(item);
        return item;
    }

    public boolean m_7500_() {
        return isCreative();
    }

    public ItemStack m_6298_(ItemStack weapon) {
        return getProjectile(weapon);
    }

    public void m_36246_(net.minecraft.stats.Stat<?> stat) {
        awardStat(stat);
    }

    public final net.minecraft.world.inventory.InventoryMenu inventoryMenu = new net.minecraft.world.inventory.InventoryMenu(this);

    public com.mojang.authlib.GameProfile getGameProfile() {
        return new com.mojang.authlib.GameProfile(getUUID(), getScoreboardName());
    }
}
