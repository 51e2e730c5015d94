// Stand-in for Minecraft's saved map: the centre and scale of the area it shows.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.MapDecorations;
import net.minecraft.world.level.saveddata.SavedData;

public class MapItemSavedData extends SavedData {
    public final int centerX;
    public final int centerZ;
    public final byte scale;

    public MapItemSavedData(int centerX, int centerZ, byte scale) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = scale;
    }

    /**
     * Only the centre and scale are read here, unlike Minecraft's map data, which also restores
     * its dimension, colours, banners and frames.
     */
    public static MapItemSavedData load(CompoundTag tag) {
        return new MapItemSavedData(tag.getInt("xCenter"), tag.getInt("zCenter"), tag.getByte("scale"));
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.putInt("xCenter", centerX);
        tag.putInt("zCenter", centerZ);
        tag.putByte("scale", scale);
        return tag;
    }

    /** Marks the position on the map item under the name. */
    public static void addTargetDecoration(ItemStack map, BlockPos target, String name, Holder<MapDecorationType> type) {
        MapDecorations decorations = map.getOrDefault(DataComponents.MAP_DECORATIONS, MapDecorations.EMPTY);
        map.set(DataComponents.MAP_DECORATIONS,
                decorations.withDecoration(name, new MapDecorations.Entry(type, target.getX(), target.getZ(), 180.0F)));
    }
}
