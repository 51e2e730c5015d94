// Stand-in for Minecraft's anvil menu: a left and a right input and a result. The result comes from the anvil
// events' handlers (vanilla repairing is not simulated); taking it costs the levels and uses up the inputs.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.entity.player.AnvilRepairEvent;

public class AnvilMenu extends AbstractContainerMenu {
    private final SimpleContainer inputs = new SimpleContainer(2);
    private final SimpleContainer result = new SimpleContainer(1);
    private final Player player;
    private long cost;
    private int materialCost;

    public AnvilMenu(int containerId, Inventory inventory) {
        super(null, containerId);
        this.player = inventory.player;
        addSlot(new Slot(inputs, 0, 27, 47));
        addSlot(new Slot(inputs, 1, 76, 47));
        addSlot(new Slot(result, 0, 134, 47));
    }

    /** Asks the anvil events for the result of the two inputs. */
    public void createResult() {
        ItemStack left = inputs.getItem(0);
        ItemStack right = inputs.getItem(1);
        result.setItem(0, ItemStack.EMPTY);
        cost = 0;
        materialCost = 0;
        if (left.isEmpty() || right.isEmpty()) {
            return;
        }
        AnvilUpdateEvent event = NeoForge.EVENT_BUS.post(new AnvilUpdateEvent(left, right, "", 0, player));
        if (event.isCanceled()) {
            return;
        }
        if (!event.getOutput().isEmpty()) {
            result.setItem(0, event.getOutput());
            cost = event.getCost();
            materialCost = event.getMaterialCost();
            return;
        }
        net.minecraftforge.event.AnvilUpdateEvent forge = net.minecraftforge.common.ForgeHooks.onAnvilChange(left, right, 0);
        if (!forge.isCanceled() && !forge.getOutput().isEmpty()) {
            result.setItem(0, forge.getOutput());
            cost = forge.getCost();
            materialCost = forge.getMaterialCost();
        }
    }

    /** The player takes the result: it costs the levels and uses up the inputs; returns what was taken. */
    public ItemStack takeResult() {
        ItemStack taken = result.getItem(0);
        // A result with cost 0 may be taken here; Minecraft requires a cost above 0.
        if (taken.isEmpty() || !player.isCreative() && player.experienceLevel < cost) {
            return ItemStack.EMPTY;
        }
        NeoForge.EVENT_BUS.post(new AnvilRepairEvent(player, inputs.getItem(0), inputs.getItem(1), taken));
        if (!player.isCreative()) {
            player.giveExperienceLevels((int) -cost);
        }
        inputs.setItem(0, ItemStack.EMPTY);
        ItemStack right = inputs.getItem(1);
        if (materialCost > 0 && right.getCount() > materialCost) {
            right.shrink(materialCost);
        } else {
            inputs.setItem(1, ItemStack.EMPTY);
        }
        result.setItem(0, ItemStack.EMPTY);
        return taken;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Always true here, unlike Minecraft, which checks the anvil is near.
        return true;
    }
}
