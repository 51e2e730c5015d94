// Stand-in for Minecraft's map marker kinds (only those the mod names).
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.Holder;

public final class MapDecorationTypes {
    public static final Holder<MapDecorationType> RED_MARKER = Holder.direct(new MapDecorationType("red_marker"));

    private MapDecorationTypes() {
    }
}
