// Stand-in for Forge's player interaction events: right-clicking an entity, a block or with an item. Cancelling
// stops the interaction, and the cancellation result is what the click returns then.
package net.minecraftforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand hand;
    private InteractionResult cancellationResult = InteractionResult.PASS;

    protected PlayerInteractEvent(Player player, InteractionHand hand) {
        super(player);
        this.hand = hand;
    }

    public InteractionHand getHand() {
        return hand;
    }

    /** The stack in the hand that interacts. */
    public ItemStack getItemStack() {
        return getEntity().getItemInHand(hand);
    }

    public Level getLevel() {
        return getEntity().level();
    }

    public InteractionResult getCancellationResult() {
        return cancellationResult;
    }

    public void setCancellationResult(InteractionResult result) {
        this.cancellationResult = result;
    }

    public static class EntityInteract extends PlayerInteractEvent {
        private final Entity target;

        public EntityInteract(Player player, InteractionHand hand, Entity target) {
            super(player, hand);
            this.target = target;
        }

        public Entity getTarget() {
            return target;
        }
    }

    public static class RightClickBlock extends PlayerInteractEvent {
        private final BlockPos pos;

        public RightClickBlock(Player player, InteractionHand hand, BlockPos pos) {
            super(player, hand);
            this.pos = pos;
        }

        /**
         * Only RightClickBlock has a position in this stub, while Forge's base event gives getPos
         * for every interaction.
         */
        public BlockPos getPos() {
            return pos;
        }
    }

    public static class RightClickItem extends PlayerInteractEvent {
        public RightClickItem(Player player, InteractionHand hand) {
            super(player, hand);
        }
    }
}
