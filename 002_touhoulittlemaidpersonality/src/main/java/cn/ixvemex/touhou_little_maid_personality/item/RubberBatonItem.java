/*
 * Trades the main-hand baton plus one glass bottle for the Iron's Spells lightning bottle. m_7203_
 * runs a chain of guards: hand, mod loaded, registry lookup, off-hand tag, and the bottle slot
 * from findGlassBottle. Any failed guard returns m_19098_ with the stack unchanged. Only after all
 * of them pass, and only when level.f_46443_ is false, does it take the bottle, give the reward,
 * play a sound and shrink the baton. The tooltip adds the gold usage line only when the mod is
 * loaded.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 特制橡胶警棍。
 * <p>
 * 主手持有时右键，消耗背包中的一个玻璃瓶和警棍本身，换取雷电瓶（来自 Iron's Spells 的 Lightning Bottle）。
 * <p>
 * 当 Iron's Spells 未安装时作为普通物品正常使用。
 */
public class RubberBatonItem extends Item {

	/**
	 * Used both for the isLoaded checks and as the namespace of LIGHTNING_BOTTLE_ID, so the two
	 * stay in step.
	 */
	public static final String IRONS_SPELLBOOKS_MOD_ID = "irons_spellbooks";
	/**
	 * 雷电瓶 ResourceLocation
	 */
	public static final ResourceLocation LIGHTNING_BOTTLE_ID =
			ResourceLocation.fromNamespaceAndPath(IRONS_SPELLBOOKS_MOD_ID, "lightning_bottle");

	public RubberBatonItem(Properties properties) {
		super(properties);
	}

	@Override
	public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
		if (ModList.get().isLoaded(IRONS_SPELLBOOKS_MOD_ID)) {
			tooltip.add(Component.m_237115_("item.touhou_little_maid_personality.rubber_baton.tooltip").m_130940_(ChatFormatting.GOLD));
		}
		tooltip.add(Component.m_237115_("item.touhou_little_maid_personality.rubber_baton.flavor")
				.m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
	}


	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);

		// 仅主手生效
		if (hand != InteractionHand.MAIN_HAND) {
			return InteractionResultHolder.m_19098_(stack);
		}

		// Iron's Spells 未安装时作为普通物品使用
		if (!ModList.get().isLoaded(IRONS_SPELLBOOKS_MOD_ID)) {
			return InteractionResultHolder.m_19098_(stack);
		}

		Item lightningBottle = ForgeRegistries.ITEMS.getValue(LIGHTNING_BOTTLE_ID);
		// Both null and Items.f_41852_ stop here, so no empty reward stack is created.
		if (lightningBottle == null || lightningBottle == Items.f_41852_) {
			return InteractionResultHolder.m_19098_(stack);
		}

		// 副手物品须属于指定标签
		if (!player.m_21206_().m_204117_(ItemTags.f_13167_)) {
			return InteractionResultHolder.m_19098_(stack);
		}

		// 查找背包中的空瓶
		int glassBottleSlot = findGlassBottle(player);
		if (glassBottleSlot < 0) {
			return InteractionResultHolder.m_19098_(stack);
		}

		// When level.f_46443_ is true, the method reports success without changing anything; the
		// guards above have already run on both sides.
		if (level.f_46443_) {
			return InteractionResultHolder.m_19092_(stack, true);
		}

		// 消耗玻璃瓶
		player.m_150109_().m_8020_(glassBottleSlot).m_41774_(1);

		// 给予雷电瓶
		ItemStack bottle = new ItemStack(lightningBottle);
		// If the inventory will not take the bottle, m_36176_ drops it instead.
		if (!player.m_150109_().m_36054_(bottle)) {
			player.m_36176_(bottle, false);
		}

		level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
				SoundEvents.f_11770_, SoundSource.PLAYERS, 1f, 1.15f);

		// The baton is shrunk only after the glass bottle was taken and the reward was handed
		// over.
		stack.m_41774_(1);
		return InteractionResultHolder.m_19092_(stack, false);
	}

	/**
	 * 在玩家背包中查找空玻璃瓶。
	 */
	private static int findGlassBottle(Player player) {
		Inventory inv = player.m_150109_();
		// Scans slots from index 0 up to m_6643_() and returns the first slot holding
		// Items.f_42590_. It returns -1 when there is none, and the caller treats any negative
		// value as no bottle.
		for (int i = 0; i < inv.m_6643_(); i++) {
			if (inv.m_8020_(i).m_150930_(Items.f_42590_)) {
				return i;
			}
		}
		return -1;
	}
}
