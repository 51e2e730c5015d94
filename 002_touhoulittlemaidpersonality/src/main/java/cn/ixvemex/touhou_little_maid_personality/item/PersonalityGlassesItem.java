/*
 * An equippable item: m_40402_ reports EquipmentSlot.HEAD as its slot, and m_7203_ passes straight
 * through to the inherited m_269277_ helper with this item as the Equipable.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * 女仆性格眼镜。
 * <p>
 * 可装备于头部槽位，右键即可佩戴。
 */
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
		return m_269277_(this, level, player, hand);
	}
}
