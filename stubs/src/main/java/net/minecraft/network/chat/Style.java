// Stand-in for Minecraft's text style: the formats applied to a piece of text.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.EnumSet;
import java.util.Set;

public final class Style {
    public static final Style EMPTY = new Style(EnumSet.noneOf(ChatFormatting.class));
    private final Set<ChatFormatting> formats;

    private Style(Set<ChatFormatting> formats) {
        this.formats = formats;
    }

    public Style applyFormats(ChatFormatting... added) {
        EnumSet<ChatFormatting> next = formats.isEmpty() ? EnumSet.noneOf(ChatFormatting.class) : EnumSet.copyOf(formats);
        for (ChatFormatting f : added) {
            if (f.isColor()) {
                next.removeIf(ChatFormatting::isColor);
            }
            next.add(f);
        }
        return new Style(next);
    }

    public Style applyTo(Style other) {
        return other.applyFormats(formats.toArray(new ChatFormatting[0]));
    }

    public boolean has(ChatFormatting format) {
        return formats.contains(format);
    }

    public Set<ChatFormatting> formats() {
        return Set.copyOf(formats);
    }
}
