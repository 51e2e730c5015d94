// Stand-in for Minecraft's markers a map item carries, by name.
package net.minecraft.world.item.component;

import net.minecraft.core.Holder;
import net.minecraft.world.level.saveddata.maps.MapDecorationType;

import java.util.LinkedHashMap;
import java.util.Map;

public record MapDecorations(Map<String, Entry> decorations) {
    public static final MapDecorations EMPTY = new MapDecorations(Map.of());

    public MapDecorations withDecoration(String name, Entry entry) {
        Map<String, Entry> changed = new LinkedHashMap<>(decorations);
        changed.put(name, entry);
        return new MapDecorations(changed);
    }

    public record Entry(Holder<MapDecorationType> type, double x, double z, float rotation) {
    }
}
