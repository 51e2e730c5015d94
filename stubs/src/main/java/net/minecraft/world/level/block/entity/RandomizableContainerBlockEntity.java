// Stand-in for Minecraft's container block entity whose contents may come from a loot table.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

public abstract class RandomizableContainerBlockEntity extends BlockEntity implements Container {
    private final NonNullList<ItemStack> items;
    protected ResourceKey<LootTable> lootTable;

    protected RandomizableContainerBlockEntity(BlockPos pos, BlockState state, int size) {
        super(pos, state);
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    public boolean canOpen(net.minecraft.world.entity.player.Player player) {
        // Always true here; Minecraft also checks the container's lock.
        return true;
    }

    public ResourceKey<LootTable> getLootTable() {
        return lootTable;
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty()) {
                CompoundTag entry = new CompoundTag();
                entry.putByte("Slot", (byte) i);
                entry.putString("id", String.valueOf(items.get(i).getItem()));
                entry.putInt("count", items.get(i).getCount());
                list.add(entry);
            }
        }
        tag.put("Items", list);
        if (lootTable != null) {
            tag.putString("LootTable", lootTable.location().toString());
        }
    }
}
