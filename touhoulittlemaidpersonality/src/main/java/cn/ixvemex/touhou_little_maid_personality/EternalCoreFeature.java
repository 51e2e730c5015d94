/*
 * Lets an anvil make an item unbreakable. With any non-empty item on the left and the eternal core
 * on the right, the output is a copy carrying an unbreakable component, costing 30 levels and one
 * core.
 */
package cn.ixvemex.touhou_little_maid_personality;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AnvilUpdateEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class EternalCoreFeature {
    private static final int ANVIL_LEVEL_COST = 30;
    private static final int ANVIL_MATERIAL_COST = 1;

    private EternalCoreFeature() {
    }

    public static void register() {
        MinecraftForge.EVENT_BUS.register(new Events());
    }

    public static final class Events {

        /**
         * Lowest priority lets this listener run after the others, so its output and costs
         * overwrite theirs.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void onAnvilUpdate(AnvilUpdateEvent event) {
            ItemStack left = event.getLeft();
            ItemStack right = event.getRight();
            // Any other combination returns without touching the event, leaving the normal anvil
            // result.
            if (left.m_41619_() || !right.m_150930_(TouhouLittleMaidPersonality.ETERNAL_CORE.get())) {
                return;
            }
            // An item that is already unbreakable gets no output, so no levels are charged for a
            // change that does nothing.
            if (isUnbreakable(left)) {
                return;
            }
            ItemStack output = left.m_255036_(1);
            output.set(DataComponents.UNBREAKABLE, new Unbreakable(true));
            event.setOutput(output);
            event.setCost(ANVIL_LEVEL_COST);
            // Only one core is consumed from the right slot, even if it holds a stack.
            event.setMaterialCost(ANVIL_MATERIAL_COST);
        }

        private static boolean isUnbreakable(ItemStack stack) {
            return stack.has(DataComponents.UNBREAKABLE);
        }
    }
}
