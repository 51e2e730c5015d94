// Stand-in for Iron's Spellbooks' staff: a casting item that, held in the main hand, gives its attack damage and
// speed and any further attribute modifiers it is made with.
package io.redspace.ironsspellbooks.item.weapons;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import io.redspace.ironsspellbooks.item.CastingItem;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.component.ItemAttributeModifiers;

import java.util.Map;

public class StaffItem extends CastingItem {
    static {
        IronsSpellbooks.requireLoaded(StaffItem.class);
    }

    public StaffItem(Properties properties, double attackDamage, double attackSpeed,
                     Map<Holder<Attribute>, AttributeModifier> additionalAttributes) {
        super(properties.attributes(attributes(attackDamage, attackSpeed, additionalAttributes)));
    }

    private static ItemAttributeModifiers attributes(double attackDamage, double attackSpeed,
                                                     Map<Holder<Attribute>, AttributeModifier> additional) {
        ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(SwordItem.BASE_ATTACK_DAMAGE_ID, attackDamage,
                        AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED, new AttributeModifier(SwordItem.BASE_ATTACK_SPEED_ID, attackSpeed,
                        AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);
        additional.forEach((attribute, modifier) -> builder.add(attribute, modifier, EquipmentSlotGroup.MAINHAND));
        return builder.build();
    }
}
