/*
 * Lets the sakura book act on Iron's Spellbooks, reached only through reflection. While a holder
 * carries a real spell book of this item in a curio slot, and neither hand holds a sakura book or
 * any real spell book, the holder gains a spell power modifier scaled by the book's largest
 * same-school spell group and a flat spell resistance bonus. register resolves the reflective
 * Method handles once into static fields and hooks a spell-level event, so maids get extra levels
 * from obsession. When a holder's f_19797_ is a multiple of SCAN_INTERVAL, onPlayerTick and
 * onMaidTick run bookFor, then applyEffects, then refreshPanel, which stamps the holder's name and
 * level into the book's NBT for appendTooltip.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidCompat;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.neoforged.bus.api.Event;

public final class SakuraBookFeature {
    private static final int SCAN_INTERVAL = 20;
    /**
     * Multiplied by the largest number of spells sharing a school: three of one school give 0.12,
     * applied as a MULTIPLY_BASE spell power modifier.
     */
    private static final double POWER_PER_SPELL = 0.04;
    private static final double RESIST_BONUS = 0.5;
    private static final UUID MODIFIER_SAKURA_POWER = modifierUuid("spell_power");
    private static final UUID MODIFIER_SAKURA_RESIST = modifierUuid("spell_resist");
    /**
     * Key of the compound in the book's NBT that refreshPanel writes and appendTooltip reads back.
     */
    private static final String TAG_LEVEL = "tlmp_sakura_level";
    private static final String TAG_LEVEL_VALUE = "Level";
    private static final String TAG_HOLDER_NAME = "HolderName";
    private static final net.minecraft.resources.ResourceLocation ATTR_SPELL_POWER = rl("spell_power");
    public static final net.minecraft.resources.ResourceLocation ATTR_SPELL_RESIST = rl("spell_resist");
    /**
     * Reflective handles set by resolveIsbHandles and null until then; handlesReady checks the
     * first three before any scan or stats call uses them.
     */
    private static Method mIsSpellContainer;
    private static Method mGetContainer;
    private static Method mGetAllSpells;
    private static Method mGetSchoolType;
    private static Method mGetIndexForSpell;
    private static Class<?> spellBookClass;
    /**
     * Holds, for each slot class, its looked-up getSpell method, or an empty Optional when the
     * class has none, so each class is reflected on only once.
     */
    private static final java.util.Map<Class<?>, java.util.Optional<Method>> SPELL_GETTERS = new java.util.concurrent.ConcurrentHashMap<>();

    private static final String TIP = "item.touhou_little_maid_personality.sakura_book.tooltip.";

    private SakuraBookFeature() {
    }

    private static net.minecraft.resources.ResourceLocation rl(String path) {
        return net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("irons_spellbooks", path);
    }

    /**
     * nameUUIDFromBytes is deterministic, so the same UUID comes back on every run and
     * applyModifier can find and replace the modifier it added before.
     */
    private static UUID modifierUuid(String path) {
        return UUID.nameUUIDFromBytes(("touhou_little_maid_personality:sakura_book." + path)
                .getBytes(StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    public static void register() {
        MinecraftForge.EVENT_BUS.register(new IsbEvents());
        if (!CombatMaidStaffFeature.isIronSpellbooksLoaded()) {
            return;
        }
        if (!resolveIsbHandles()) {
            return;
        }
        try {
            Class<?> eventClass = Class.forName("io.redspace.ironsspellbooks.api.events.ModifySpellLevelEvent");
            Method getEntity = eventClass.getMethod("getEntity");
            Method getSpell = eventClass.getMethod("getSpell");
            Method addLevels = eventClass.getMethod("addLevels", int.class);
            // The event class is known only at runtime, hence the unchecked cast and a Consumer
            // that forwards to onSpellLevelReflective with the three resolved getters.
            Consumer<Event> listener = event -> onSpellLevelReflective(event, getEntity, getSpell, addLevels);
            MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, (Class<Event>) eventClass, listener);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Returns false only when a required class or method is missing. spellBookClass may already be
     * set at that point, but handlesReady stays false whenever any of the three container methods
     * is missing.
     */
    private static boolean resolveIsbHandles() {
        try {
            Class<?> iSpellContainer = Class.forName("io.redspace.ironsspellbooks.api.spells.ISpellContainer");
            Class.forName("io.redspace.ironsspellbooks.api.spells.AbstractSpell");
            spellBookClass = Class.forName("io.redspace.ironsspellbooks.item.SpellBook");
            mIsSpellContainer = iSpellContainer.getMethod("isSpellContainer", ItemStack.class);
            mGetContainer = iSpellContainer.getMethod("get", ItemStack.class);
            mGetAllSpells = iSpellContainer.getMethod("getAllSpells");
        } catch (ReflectiveOperationException e) {
            return false;
        }
        // School and index lookups are optional: without getSchoolType the power bonus stays 0,
        // and without getIndexForSpell no spell levels are added.
        try {
            Class<?> abstractSpell = Class.forName("io.redspace.ironsspellbooks.api.spells.AbstractSpell");
            mGetSchoolType = abstractSpell.getMethod("getSchoolType");
        } catch (ReflectiveOperationException e) {
            mGetSchoolType = null;
        }
        try {
            Class<?> iSpellContainer = Class.forName("io.redspace.ironsspellbooks.api.spells.ISpellContainer");
            Class<?> abstractSpell = Class.forName("io.redspace.ironsspellbooks.api.spells.AbstractSpell");
            mGetIndexForSpell = iSpellContainer.getMethod("getIndexForSpell", abstractSpell);
        } catch (ReflectiveOperationException e) {
            mGetIndexForSpell = null;
        }
        return true;
    }

    private static boolean handlesReady() {
        return mIsSpellContainer != null && mGetContainer != null && mGetAllSpells != null;
    }

    private static boolean isSakuraBook(ItemStack stack) {
        return !stack.m_41619_() && stack.m_150930_(TouhouLittleMaidPersonality.SAKURA_BOOK.get());
    }

    /**
     * Checks the main hand, then the off hand, then curios. A hand holding a sakura book that is
     * not a real spell book yields EMPTY without falling through to the curio slot.
     */
    private static ItemStack bookFor(LivingEntity holder) {
        ItemStack mainHand = holder.m_21205_();
        if (isSakuraBook(mainHand)) {
            return usableBook(mainHand);
        }
        ItemStack offHand = holder.m_21206_();
        if (isSakuraBook(offHand)) {
            return usableBook(offHand);
        }
        return usableBook(CuriosCompat.findEquippedStack(holder, TouhouLittleMaidPersonality.SAKURA_BOOK.get()));
    }

    private static ItemStack usableBook(ItemStack stack) {
        return isRealSpellBook(stack) ? stack : ItemStack.f_41583_;
    }

    private static boolean isRealSpellBook(ItemStack stack) {
        // Until resolveIsbHandles sets spellBookClass, every stack counts as not real.
        return spellBookClass != null && !stack.m_41619_() && spellBookClass.isInstance(stack.m_41720_());
    }

    public static boolean realSpellBookForHeldAttribute(ItemStack stack) {
        return isRealSpellBook(stack);
    }

    public static double heldPowerValue(ItemStack stack) {
        return POWER_PER_SPELL * spellStats(stack)[1];
    }

    public static double heldResistValue() {
        return RESIST_BONUS;
    }

    /** Returns {spell count, largest number of spells sharing one school}. */
    public static int[] spellStats(ItemStack stack) {
        // Any failed check or reflective error along the chain yields {0, 0} instead of throwing.
        if (stack.m_41619_() || !handlesReady()) {
            return new int[]{0, 0};
        }
        try {
            if (!Boolean.TRUE.equals(mIsSpellContainer.invoke(null, stack))) {
                return new int[]{0, 0};
            }
            Object container = mGetContainer.invoke(null, stack);
            if (container == null) {
                return new int[]{0, 0};
            }
            Object allSpells = mGetAllSpells.invoke(container);
            if (!(allSpells instanceof Object[] slots)) {
                return new int[]{0, 0};
            }
            int count = 0;
            int maxSameSchool = 0;
            // Schools are counted by identity: slots holding fire, fire, ice and one empty slot
            // give a count of 3 and a largest group of 2.
            IdentityHashMap<Object, Integer> bySchool = new IdentityHashMap<>();
            for (Object slot : slots) {
                Object spell = getSpellOfSlot(slot);
                if (spell == null) {
                    continue;
                }
                count++;
                if (mGetSchoolType != null) {
                    Object school = mGetSchoolType.invoke(spell);
                    if (school != null) {
                        int sameSchool = bySchool.merge(school, 1, Integer::sum);
                        maxSameSchool = Math.max(maxSameSchool, sameSchool);
                    }
                }
            }
            return new int[]{count, maxSameSchool};
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return new int[]{0, 0};
        }
    }

    private static Object getSpellOfSlot(Object slot) throws ReflectiveOperationException {
        if (slot == null) {
            return null;
        }
        Class<?> type = slot.getClass();
        java.util.Optional<Method> candidate = SPELL_GETTERS.computeIfAbsent(type, clazz -> {
            try {
                return java.util.Optional.of(clazz.getMethod("getSpell"));
            } catch (NoSuchMethodException e) {
                return java.util.Optional.empty();
            }
        });
        // Slots whose class has no getSpell count as empty.
        return candidate.isPresent() ? candidate.get().invoke(slot) : null;
    }

    /**
     * effective needs a book and no real spell book in either hand, so the bonus only comes from
     * the curio slot. Otherwise both modifiers are applied with value 0, which removes them.
     */
    private static void applyEffects(LivingEntity holder, ItemStack book) {
        boolean emptyHands = usableBook(holder.m_21205_()).m_41619_()
                && usableBook(holder.m_21206_()).m_41619_();
        boolean effective = !book.m_41619_() && emptyHands;
        double powerAmount = effective ? POWER_PER_SPELL * spellStats(book)[1] : 0.0;
        applyModifier(holder, ATTR_SPELL_POWER, MODIFIER_SAKURA_POWER, "Sakura book spell power",
                powerAmount, AttributeModifier.Operation.MULTIPLY_BASE);
        applyModifier(holder, ATTR_SPELL_RESIST, MODIFIER_SAKURA_RESIST, "Sakura book spell resistance",
                effective ? RESIST_BONUS : 0.0, AttributeModifier.Operation.ADDITION);
    }

    private static void applyModifier(LivingEntity entity, net.minecraft.resources.ResourceLocation attributeId, UUID id,
            String name, double value, AttributeModifier.Operation operation) {
        if (entity == null) {
            return;
        }
        // A null attribute from the registry lookup, or no instance on the entity, makes this a
        // no-op.
        Attribute attribute = BuiltInRegistries.f_256951_.m_7745_(attributeId);
        if (attribute == null) {
            return;
        }
        AttributeInstance instance = entity.m_21051_(attribute);
        if (instance == null) {
            return;
        }
        AttributeModifier existing = instance.m_22111_(id);
        // Values at or below 1e-6 count as zero and remove the modifier. A present modifier within
        // 1e-6 of the target is kept, so repeated scans with unchanged stats do no work.
        if (value <= 1.0e-6) {
            if (existing != null) {
                instance.m_22120_(id);
            }
            return;
        }
        if (existing != null && Math.abs(existing.m_22218_() - value) < 1.0e-6) {
            return;
        }
        // The old modifier is removed first so the same UUID is never added twice.
        instance.m_22120_(id);
        instance.m_22118_(new AttributeModifier(id, name, value, operation));
    }

    /**
     * Acts only for maids holding a usable book, and only when the event's spell sits in that book
     * at an index of 0 or more. The boost is obsession / 50 with integer division, so obsession
     * 120 adds 2 levels and 49 adds none.
     */
    private static void onSpellLevelReflective(Object event, Method getEntity, Method getSpell, Method addLevels) {
        try {
            if (mGetIndexForSpell == null) {
                return;
            }
            Object entityObj = getEntity.invoke(event);
            if (!(entityObj instanceof LivingEntity entity)) {
                return;
            }
            if (!MaidCompat.isMaid(entity)) {
                return;
            }
            ItemStack book = bookFor(entity);
            if (book.m_41619_()) {
                return;
            }
            Object spell = getSpell.invoke(event);
            if (spell == null) {
                return;
            }
            Object container = mGetContainer.invoke(null, book);
            if (container == null) {
                return;
            }
            // A non-Integer result throws ClassCastException, which the RuntimeException catch
            // absorbs.
            int index = (int) mGetIndexForSpell.invoke(container, spell);
            if (index < 0) {
                return;
            }
            int boost = MaidStatsStore.get(entity).obsession / 50;
            if (boost > 0) {
                addLevels.invoke(event, boost);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Returns null for an empty or tagless stack, for a missing TAG_LEVEL entry, or for one where
     * m_128456_ is true, so callers treat all these cases alike.
     */
    private static CompoundTag levelTag(ItemStack book) {
        if (book == null || book.m_41619_() || !book.m_41782_()) {
            return null;
        }
        CompoundTag data = book.m_41783_();
        if (data == null || !data.m_128441_(TAG_LEVEL)) {
            return null;
        }
        CompoundTag tag = data.m_128469_(TAG_LEVEL);
        return tag.m_128456_() ? null : tag;
    }

    private static void stampLevel(ItemStack book, String name, int level) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_(TAG_LEVEL_VALUE, level);
        tag.m_128359_(TAG_HOLDER_NAME, name);
        // When the stored compound already equals the new one, the stack is left untouched, so the
        // periodic scan does not rewrite unchanged NBT.
        if (tag.equals(levelTag(book))) {
            return;
        }
        book.m_41784_().m_128365_(TAG_LEVEL, tag);
    }

    private static void clearLevel(ItemStack book) {
        if (book == null || book.m_41619_() || !book.m_41782_()) {
            return;
        }
        CompoundTag tag = book.m_41783_();
        if (tag != null && tag.m_128441_(TAG_LEVEL)) {
            tag.m_128473_(TAG_LEVEL);
        }
    }

    /**
     * Shows a red disabled line when the mod or handles are missing, and a red degraded line for a
     * stack that is not a real spell book. Otherwise it shows spell count and power, then either
     * the stamped holder and level or a generic maid line.
     */
    private static void appendTooltip(ItemStack book, List<Component> tooltip) {
        if (!CombatMaidStaffFeature.isIronSpellbooksLoaded() || !handlesReady()) {
            tooltip.add(Component.m_237115_(TIP + "disabled").m_130940_(ChatFormatting.RED));
            return;
        }
        if (!isRealSpellBook(book)) {
            tooltip.add(Component.m_237115_(TIP + "degraded").m_130940_(ChatFormatting.RED));
            return;
        }
        int[] stats = spellStats(book);
        // POWER_PER_SPELL is 0.04, so a largest school group of 3 shows 12 here and the per-spell
        // figure shows 4.
        int powerPct = (int) Math.round(POWER_PER_SPELL * stats[1] * 100.0);
        tooltip.add(Component.m_237110_(TIP + "spells", stats[0], 15).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_(TIP + "power", powerPct, (int) Math.round(POWER_PER_SPELL * 100.0))
                .m_130940_(ChatFormatting.BLUE));
        CompoundTag states = levelTag(book);
        if (states != null) {
            tooltip.add(Component.m_237110_(TIP + "holder", states.m_128461_(TAG_HOLDER_NAME))
                    .m_130940_(ChatFormatting.DARK_AQUA));
            tooltip.add(Component.m_237110_(TIP + "maid_level", states.m_128451_(TAG_LEVEL_VALUE))
                    .m_130940_(ChatFormatting.DARK_AQUA));
        } else {
            tooltip.add(Component.m_237115_(TIP + "maid").m_130940_(ChatFormatting.DARK_AQUA));
        }
        tooltip.add(Component.m_237115_(TIP + "source")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }

    private static final class IsbEvents {
        // Last book stamped with level info per holder, so the stamp can be cleared when it changes.
        private final java.util.Map<UUID, ItemStack> stamped = new java.util.HashMap<>();

        /**
         * Clears the stamp from the last book recorded for the leaving player so that book no
         * longer shows them as holder.
         */
        @SubscribeEvent
        public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
            ItemStack book = stamped.remove(event.getEntity().m_20148_());
            if (book != null) {
                clearLevel(book);
            }
        }

        /**
         * Stacks are compared by reference: when the holder's book is a different stack than at
         * the last scan, the old one loses its stamp before the new one is written.
         */
        private void refreshPanel(LivingEntity holder, ItemStack current) {
            ItemStack previous = stamped.get(holder.m_20148_());
            if (previous != null && previous != current) {
                clearLevel(previous);
            }
            // An empty current book makes the holder's entry be forgotten.
            if (current.m_41619_()) {
                stamped.remove(holder.m_20148_());
                return;
            }
            // Players always get level 0; only maids get obsession / 50.
            int boost = MaidCompat.isMaid(holder) ? MaidStatsStore.get(holder).obsession / 50 : 0;
            stampLevel(current, holder.m_7755_().getString(), boost);
            stamped.put(holder.m_20148_(), current);
        }

        @SubscribeEvent
        public void onItemTooltip(ItemTooltipEvent event) {
            ItemStack stack = event.getItemStack();
            if (!isSakuraBook(stack)) {
                return;
            }
            appendTooltip(stack, event.getToolTip());
        }

        @SubscribeEvent
        public void onPlayerTick(TickEvent.PlayerTickEvent event) {
            if (!handlesReady()) {
                return;
            }
            if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
                return;
            }
            if (player.f_19797_ % SCAN_INTERVAL != 0) {
                return;
            }
            ItemStack book = bookFor(player);
            applyEffects(player, book);
            refreshPanel(player, book);
        }

        @SubscribeEvent
        public void onMaidTick(MaidTickEvent event) {
            if (!handlesReady()) {
                return;
            }
            LivingEntity maid = event.getMaid();
            if (maid == null || maid.m_9236_().m_5776_()) {
                return;
            }
            if (maid.f_19797_ % SCAN_INTERVAL != 0) {
                return;
            }
            ItemStack book = bookFor(maid);
            applyEffects(maid, book);
            refreshPanel(maid, book);
        }
    }
}
