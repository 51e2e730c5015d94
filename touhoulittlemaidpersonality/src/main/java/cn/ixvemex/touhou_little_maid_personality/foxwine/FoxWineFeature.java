/*
 * Links a brushing interaction, a brewing recipe and a status effect. register() puts the event
 * handlers on the Forge bus and queues the recipe for common setup. Using the compared item on a
 * fox or maid gives that target a Mysterious Fur stack, records a per-target cooldown tick in its
 * persistent data, and applies 1 to the held stack. The fur brews with either of two base potions
 * into Fox Wine, and each creeper that joins a level past the m_5776_ check gets a goal to avoid
 * players carrying the FOX_WINE effect.
 */
package cn.ixvemex.touhou_little_maid_personality.foxwine;

import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.brewing.BrewingRecipeRegistry;
import net.minecraftforge.common.brewing.IBrewingRecipe;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Fox Wine system:
 *
 * <ul>
 *   <li>Right-click a fox (or a maid) with the brushing item to obtain
 *       Mysterious Fur.</li>
 *   <li>Mysterious Fur brews with a base potion to produce Fox Wine.</li>
 *   <li>Creepers flee from players under the fox_wine status effect.</li>
 * </ul>
 */
public final class FoxWineFeature {

    /**
     * FOX_WINE.get() resolves only after this register has been attached to the mod event bus and
     * the effect registry has fired.
     */
    public static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(
            ForgeRegistries.MOB_EFFECTS, "touhou_little_maid_personality");

    /**
     * The second constructor argument is the effect's RGB colour.
     */
    public static final RegistryObject<MobEffect> FOX_WINE = EFFECTS.register(
            "fox_wine",
            () -> new FoxWineEffect(MobEffectCategory.BENEFICIAL, 0xE08A3C));

    /** Effect duration when Fox Wine is consumed (3 minutes). */
    public static final int DURATION_TICKS = 3600;

    /** Cooldown between fur extractions per entity. */
    private static final long BRUSH_COOLDOWN = 600L;

    /** NBT key storing the tick until which brushing is on cooldown. */
    private static final String COOLDOWN_UNTIL = "TulpFurBrushedUntil";

    private FoxWineFeature() {
    }

    /**
     * Call during mod construction, while FMLJavaModLoadingContext.get() still returns this mod's
     * context, so the common-setup listener is attached before that event is posted.
     */
    public static void register() {
        // The handlers are instance methods, so an instance is registered; registering a second
        // instance would run each handler twice.
        MinecraftForge.EVENT_BUS.register(new FoxWineEvents());
        // The brewing recipe is added from common setup via enqueueWork.
        FMLJavaModLoadingContext.get().getModEventBus().addListener(
                (FMLCommonSetupEvent event) -> event.enqueueWork(
                        () -> BrewingRecipeRegistry.addRecipe(new FurBrewingRecipe())));
    }

    /**
     * Holds no state of its own; the brushing cooldown lives in each target's persistent data, so
     * every fox or maid is timed separately.
     */
    private static final class FoxWineEvents {

        @SubscribeEvent
        public void onInteractEntity(PlayerInteractEvent.EntityInteract interact) {
            if (interact.getLevel().m_5776_()) {
                return;
            }
            ItemStack itemStack = interact.getItemStack();
            if (!itemStack.m_150930_(Items.f_271356_)) {
                return;
            }

            // Both checks run on the same target; it passes if either is true.
            boolean isFox = interact.getTarget() instanceof Fox;
            boolean isMaid = TouhouLittleMaidPersonality.isMaid(interact.getTarget());
            if (!isFox && !isMaid) {
                return;
            }

            Player player = interact.getEntity();
            long current = player.m_9236_().m_46467_();
            // Example: with current at 10000, nextAvailable is 10600.
            long nextAvailable = current + BRUSH_COOLDOWN;

            CompoundTag targetData = interact.getTarget().getPersistentData();
            long cooldownTime = targetData.m_128454_(COOLDOWN_UNTIL);
            // A stored value of 0 or less counts as no cooldown; with 10600 stored, tick 10599 is
            // blocked and tick 10600 proceeds.
            if (cooldownTime > 0 && current < cooldownTime) {
                player.m_5661_(
                        Component.m_237115_("message.touhou_little_maid_personality.fur_cooldown"),
                        true);
                return;
            }

            // The new deadline is written before the fur is produced, so the target is locked from
            // this point whichever step follows.
            targetData.m_128356_(COOLDOWN_UNTIL, nextAvailable);

            interact.getTarget().m_19983_(
                    new ItemStack(TouhouLittleMaidPersonality.MYSTERIOUS_FUR.get()));
            interact.getTarget().m_5496_(SoundEvents.f_12344_, 1.0F, 1.1F);

            // The callback receives the player and is given the hand that made the interaction.
            itemStack.m_41622_(1, player, player2 -> player2.m_21190_(interact.getHand()));
        }

        @SubscribeEvent
        public void onEntityJoin(EntityJoinLevelEvent event) {
            if (event.getLevel().m_5776_()) {
                return;
            }

            // Each joining creeper gets its own goal at priority 3, avoiding within 6.0 at speed
            // multipliers 1.0 and 1.2; the predicate is tested per player, so players without
            // FOX_WINE are ignored.
            if (event.getEntity() instanceof Creeper creeper) {
                creeper.f_21345_.m_25352_(3, new AvoidEntityGoal<>(creeper, Player.class, 6.0F, 1.0, 1.2,
                        entity -> entity instanceof Player player && player.m_21023_(FOX_WINE.get())));
            }
        }
    }

    /** Forge brewing recipe: base potion + Mysterious Fur -> Fox Wine. */
    private static final class FurBrewingRecipe implements IBrewingRecipe {

        @Override
        public boolean isInput(ItemStack input) {
            // Any other item is rejected before the potion is read.
            if (!input.m_150930_(Items.f_42589_)) {
                return false;
            }
            Potion potion = PotionUtils.m_43579_(input);
            // The potion must be exactly one of the two compared base potions; other potions on
            // the same item are not inputs.
            return potion == Potions.f_43602_ || potion == Potions.f_43601_;
        }

        @Override
        public boolean isIngredient(ItemStack ingredient) {
            return ingredient.m_150930_(TouhouLittleMaidPersonality.MYSTERIOUS_FUR.get());
        }

        @Override
        public ItemStack getOutput(ItemStack input, ItemStack ingredient) {
            // Both stacks are checked again, so a pair that fails either test yields
            // ItemStack.f_41583_ instead of Fox Wine.
            if (!isInput(input) || !isIngredient(ingredient)) {
                return ItemStack.f_41583_;
            }
            // The result is one Fox Wine item from the main mod class, built fresh on each call.
            return new ItemStack(TouhouLittleMaidPersonality.FOX_WINE.get());
        }
    }

    /**
     * Declares no behaviour of its own; the creeper avoid predicate tests only whether a player
     * carries it.
     */
    private static final class FoxWineEffect extends MobEffect {

        private FoxWineEffect(MobEffectCategory category, int color) {
            super(category, color);
        }
    }
}
