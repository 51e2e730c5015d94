// Stand-in for Minecraft's filled map item: each map has a number; its saved data lives with the overworld's data.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class MapItem extends Item {
    private static final java.util.concurrent.atomic.AtomicInteger NEXT_ID = new java.util.concurrent.atomic.AtomicInteger();

    public MapItem(Properties properties) {
        super(properties);
    }

    /** A new map centred on the grid cell holding (x, z) at the scale. */
    public static ItemStack create(Level level, int x, int z, byte scale, boolean trackingPosition, boolean unlimitedTracking) {
        ItemStack stack = new ItemStack(Items.FILLED_MAP);
        // Ids restart from zero each run, unlike Minecraft, which keeps its counter in the world.
        int id = NEXT_ID.getAndIncrement();
        int size = 128 << scale;
        int centerX = Math.floorDiv(x + 64, size) * size + size / 2 - 64;
        int centerZ = Math.floorDiv(z + 64, size) * size + size / 2 - 64;
        MapItemSavedData data = new MapItemSavedData(centerX, centerZ, scale);
        data.setDirty();
        level.getServer().overworld().getDataStorage().computeIfAbsent(MapItemSavedData::load, () -> data, "map_" + id);
        stack.set(DataComponents.MAP_ID, id);
        return stack;
    }

    public static MapItemSavedData getSavedData(ItemStack stack, Level level) {
        Integer id = stack.get(DataComponents.MAP_ID);
        if (id == null || level.getServer() == null) {
            return null;
        }
        return level.getServer().overworld().getDataStorage().computeIfAbsent(MapItemSavedData::load, () -> null, "map_" + id);
    }
}
