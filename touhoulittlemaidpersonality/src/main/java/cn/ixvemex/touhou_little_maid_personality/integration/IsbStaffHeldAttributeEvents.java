/*
 * Adds spell attribute modifiers to held items whenever Forge asks a stack for its attribute
 * modifiers. register puts an Events instance on the Forge bus, and onItemAttributes matches the
 * stack against the sakura book and three staffs by item and slot. Every match goes through add,
 * which skips tiny amounts and unregistered attributes and then attaches a modifier under a fixed
 * UUID. The UUIDs are derived from name strings, so each modifier keeps the same identity across
 * runs.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * 通过 {@link ItemAttributeModifierEvent} 为手持物品注入铁魔法属性加成（稳定 UUID 的增量修改器）：
 *
 * <ul>
 *   <li><b>樱花的书</b>：主手或副手，仅真法术书时注入；威力取
 *       {@link SakuraBookFeature#heldPowerValue}，法抗取 {@link SakuraBookFeature#heldResistValue}（ADDITION）。</li>
 *   <li><b>怜之杖</b>（主手）：威力 +0.05 / 施法时间 +0.3 / 冷却 +0.25。</li>
 *   <li><b>义之杖</b>（主手）：威力 +0.25 / 施法时间 +0.1 / 冷却 +0.1。</li>
 *   <li><b>战斗女仆法杖</b>（主手）：读取 {@link CombatMaidStaffFeature#readStampedBonusPercents} 写在物品上的
 *       三项百分比；缺失即无加成。</li>
 * </ul>
 *
 * <p>增量不大于 1e-6 或属性未注册时跳过。
 */
public final class IsbStaffHeldAttributeEvents {

    // 怜之杖（REN_ZHI_ZHANG）属性表：法术强度 0.05、施法时间 0.3、冷却 0.25。
    private static final double REN_SPELL_POWER_PERCENT = 0.05;
    private static final double REN_CAST_TIME_PERCENT = 0.3;
    private static final double REN_COOLDOWN_PERCENT = 0.25;

    private IsbStaffHeldAttributeEvents() {
    }

    public static void register() {
        MinecraftForge.EVENT_BUS.register(new Events());
    }

    public static final class Events {

        @SubscribeEvent
        public void onItemAttributes(ItemAttributeModifierEvent event) {
            ItemStack stack = event.getItemStack();
            // ---- 樱花的书：主手或副手 ----
            if (stack.m_150930_(TouhouLittleMaidPersonality.SAKURA_BOOK.get())) {
                // The book is checked before the main-hand filter below because it is the only
                // item that also counts in the off hand; armor slots leave here.
                if (event.getSlotType() != EquipmentSlot.MAINHAND
                        && event.getSlotType() != EquipmentSlot.OFFHAND) return;
                // 仅真法术书注入。
                if (!SakuraBookFeature.realSpellBookForHeldAttribute(stack)) return;
                // Power uses the MULTIPLY_BASE overload, so the value acts as a fraction of the
                // base; for example, 0.1 adds 10% of base spell power.
                add(event, CombatMaidStaffFeature.ATTR_SPELL_POWER, SAKURA_BOOK_SPELL_POWER_UUID,
                        "sakura_book.spell_power", SakuraBookFeature.heldPowerValue(stack));
                // 法术阻抗走 ADDITION 直加。
                add(event, SakuraBookFeature.ATTR_SPELL_RESIST, SAKURA_BOOK_SPELL_RESIST_UUID,
                        "sakura_book.spell_resist", SakuraBookFeature.heldResistValue(),
                        AttributeModifier.Operation.ADDITION);
                // Returning here keeps a sakura book from also being tested against the staff
                // branches.
                return;
            }
            // 义之杖 / 怜之杖 / 战斗女仆法杖 —— 仅主手。
            if (event.getSlotType() != EquipmentSlot.MAINHAND) return;
            // The staff branches are exclusive, so a stack receives at most one staff's three
            // modifiers; Ren and Yi use fixed amounts.
            if (stack.m_150930_(TouhouLittleMaidPersonality.REN_ZHI_ZHANG.get())) {
                add(event, CombatMaidStaffFeature.ATTR_SPELL_POWER, REN_POWER_UUID,
                        "cross_staff.ren.spell_power", REN_SPELL_POWER_PERCENT);
                add(event, CombatMaidStaffFeature.ATTR_CAST_TIME, REN_CAST_UUID,
                        "cross_staff.ren.cast_time", REN_CAST_TIME_PERCENT);
                add(event, CombatMaidStaffFeature.ATTR_COOLDOWN, REN_COOLDOWN_UUID,
                        "cross_staff.ren.cooldown", REN_COOLDOWN_PERCENT);
            } else if (stack.m_150930_(TouhouLittleMaidPersonality.YI_ZHI_ZHANG.get())) {
                add(event, CombatMaidStaffFeature.ATTR_SPELL_POWER, YI_POWER_UUID,
                        "cross_staff.yi.spell_power", 0.25);
                add(event, CombatMaidStaffFeature.ATTR_CAST_TIME, YI_CAST_UUID,
                        "cross_staff.yi.cast_time", 0.1);
                add(event, CombatMaidStaffFeature.ATTR_COOLDOWN, YI_COOLDOWN_UUID,
                        "cross_staff.yi.cooldown", 0.1);
            } else if (stack.m_150930_(TouhouLittleMaidPersonality.COMBAT_MAID_STAFF.get())) {
                // 战斗女仆法杖：读物品上记录的百分比（威力/施法时间/冷却）；无记录即无加成。
                double[] bonus = CombatMaidStaffFeature.readStampedBonusPercents(stack);
                // Null means nothing was recorded on the stack. Otherwise the array is read by
                // index as power, cast time and cooldown, and each entry still goes through add's
                // threshold, so a zero adds nothing.
                if (bonus == null) return;
                // These UUIDs come from CombatMaidStaffFeature, not from modifierUuid in this
                // class.
                add(event, CombatMaidStaffFeature.ATTR_SPELL_POWER,
                        CombatMaidStaffFeature.MODIFIER_SPELL_POWER, "combat_maid_staff.spell_power", bonus[0]);
                add(event, CombatMaidStaffFeature.ATTR_CAST_TIME,
                        CombatMaidStaffFeature.MODIFIER_CAST_TIME, "combat_maid_staff.cast_time", bonus[1]);
                add(event, CombatMaidStaffFeature.ATTR_COOLDOWN,
                        CombatMaidStaffFeature.MODIFIER_COOLDOWN, "combat_maid_staff.cooldown", bonus[2]);
            }
        }

        /** MULTIPLY_BASE 便捷版。 */
        private static void add(ItemAttributeModifierEvent event, ResourceLocation attrId, UUID uuid,
                                String name, double amount) {
            add(event, attrId, uuid, name, amount, AttributeModifier.Operation.MULTIPLY_BASE);
        }

        /** 指定操作版；增量不大于 1e-6 或属性未注册时跳过。 */
        private static void add(ItemAttributeModifierEvent event, ResourceLocation attrId, UUID uuid,
                                String name, double amount, AttributeModifier.Operation operation) {
            // The threshold also drops zero and negative amounts, so no modifier added here can
            // lower an attribute.
            if (amount <= 1.0E-6) return;
            Attribute attribute = CombatMaidStaffFeature.resolveAttribute(attrId);
            // When the id resolves to no attribute, the modifier is skipped without any error.
            if (attribute == null) return;
            event.addModifier(attribute, new AttributeModifier(uuid, name, amount, operation));
        }
    }

    // ---- 稳定 UUID（由 "touhou_little_maid_personality:staff_held.<来源>.<域>" 派生，改动会使已有修改器失配）----
    private static UUID modifierUuid(String path) {
        // nameUUIDFromBytes gives a name-based UUID, so a given path maps to the same UUID on
        // every start and on both client and server.
        return UUID.nameUUIDFromBytes(("touhou_little_maid_personality:staff_held." + path)
                .getBytes(StandardCharsets.UTF_8));
    }
    /**
     * These static fields are set when the outer class loads, and register is an outer method, so
     * they are ready before any event arrives.
     */
    private static final UUID REN_POWER_UUID    = modifierUuid("ren.spell_power");
    private static final UUID REN_CAST_UUID     = modifierUuid("ren.cast_time");
    private static final UUID REN_COOLDOWN_UUID = modifierUuid("ren.cooldown");
    private static final UUID YI_POWER_UUID     = modifierUuid("yi.spell_power");
    private static final UUID YI_CAST_UUID      = modifierUuid("yi.cast_time");
    private static final UUID YI_COOLDOWN_UUID  = modifierUuid("yi.cooldown");
    // 樱花的书（SAKURA_BOOK）：威力与法术阻抗。
    private static final UUID SAKURA_BOOK_SPELL_POWER_UUID = modifierUuid("sakura.spell_power");
    private static final UUID SAKURA_BOOK_SPELL_RESIST_UUID = modifierUuid("sakura.spell_resist");
}
