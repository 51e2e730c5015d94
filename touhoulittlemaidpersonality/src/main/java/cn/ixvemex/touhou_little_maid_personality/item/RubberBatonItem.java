/*
 * A tool that, used from the main hand, turns one glass bottle from the inventory into Iron's
 * Spellbooks' lightning bottle. It only works when that mod is loaded, the item is registered and
 * the off hand holds wool. One baton is used up each time, and the product goes into the hand if
 * the baton stack runs out, otherwise into the inventory or onto the ground. An extra tooltip line
 * appears only when that mod is loaded.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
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
import net.neoforged.fml.ModList;

public class RubberBatonItem extends Item {
    public static final String IRONS_SPELLBOOKS_MOD_ID = "irons_spellbooks";
    /**
     * The item registry returns air for an unknown id, which is why use compares the lookup
     * against Items.AIR.
     */
    public static final ResourceLocation LIGHTNING_BOTTLE_ID = ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "lightning_bottle");

    public RubberBatonItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext level, List<Component> tooltip, TooltipFlag flag) {
        if (ModList.get().isLoaded(IRONS_SPELLBOOKS_MOD_ID)) {
            tooltip.add(Component.translatable("item.touhou_little_maid_personality.rubber_baton.tooltip").withStyle(ChatFormatting.GOLD));
        }
        tooltip.add(Component.translatable("item.touhou_little_maid_personality.rubber_baton.flavor")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Each unmet requirement returns pass with no change, so other handlers can still use the
        // click.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResultHolder.pass(stack);
        }
        if (!ModList.get().isLoaded(IRONS_SPELLBOOKS_MOD_ID)) {
            return InteractionResultHolder.pass(stack);
        }
        Item lightningBottle = BuiltInRegistries.ITEM.get(LIGHTNING_BOTTLE_ID);
        if (lightningBottle == Items.AIR) {
            return InteractionResultHolder.pass(stack);
        }
        if (!player.getOffhandItem().is(ItemTags.WOOL)) {
            return InteractionResultHolder.pass(stack);
        }
        int bottleSlot = findGlassBottle(player);
        if (bottleSlot < 0) {
            return InteractionResultHolder.pass(stack);
        }
        // The client only reports success; the server does the inventory changes below.
        if (level.isClientSide) {
            return InteractionResultHolder.sidedSuccess(stack, true);
        }

        // The first glass bottle found loses one item, then the baton stack loses one.
        player.getInventory().getItem(bottleSlot).shrink(1);
        stack.shrink(1);
        ItemStack product = new ItemStack(lightningBottle);
        ItemStack handAfter;
        // If that was the last baton, the product goes into the hand; otherwise it goes into the
        // inventory, or is dropped at the player when there is no room.
        if (stack.isEmpty()) {
            player.setItemInHand(hand, product);
            handAfter = product;
        } else {
            if (!player.getInventory().add(product)) {
                player.drop(product, false);
            }
            handAfter = stack;
        }
        // A null player argument plays the sound to everyone nearby, including this player.
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BOTTLE_FILL, SoundSource.PLAYERS, 1.0F, 1.15F);
        // The new stack for the hand is returned, so the product is what ends up held when the
        // baton ran out.
        return InteractionResultHolder.sidedSuccess(handAfter, false);
    }

    /**
     * Every slot the inventory container reports is scanned in order, and the first glass bottle's
     * index is returned, or -1 when there is none.
     */
    private static int findGlassBottle(Player player) {
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (inventory.getItem(slot).is(Items.GLASS_BOTTLE)) {
                return slot;
            }
        }
        return -1;
    }
}
