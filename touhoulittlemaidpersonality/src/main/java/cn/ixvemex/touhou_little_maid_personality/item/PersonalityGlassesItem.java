/*
 * Defines a head-worn glasses item. It declares the head slot for equipping, passes right-click
 * use to the equip helper that comes from Equipable, colours its default name aqua, and adds one
 * fixed translated tooltip line.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class PersonalityGlassesItem extends Item implements Equipable {
    public PersonalityGlassesItem(Properties properties) {
        super(properties);
    }

    @Override
    public EquipmentSlot m_40402_() {
        return EquipmentSlot.HEAD;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Passes this item itself, so the helper equips it into the head slot declared above.
        return m_269277_(this, level, player, hand);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // When this check on the stack passes, the inherited name is returned unchanged and the
        // aqua colour is skipped.
        if (stack.m_41788_()) {
            return super.m_7626_(stack);
        }
        return Component.m_237115_(m_5524_()).m_130940_(ChatFormatting.AQUA);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // Adds the same translated line whatever the level or flag.
        tooltip.add(Component.m_237115_("item.touhou_little_maid_personality.personality_glasses.tooltip"));
    }
}
