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

    /**
     * RESET is kept as one more format here; Minecraft's applyFormats returns an empty style for
     * it instead.
     */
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

    /** The text colour given by withColor, or null for the default. */
    private TextColor color;

    public Style withColor(TextColor color) {
        Style next = new Style(formats.isEmpty() ? EnumSet.noneOf(ChatFormatting.class) : EnumSet.copyOf(formats));
        next.color = color;
        return next;
    }

    public Style m_131148_(TextColor color) {
        return withColor(color);
    }

    public Style withItalic(boolean italic) {
        if (italic) {
            return applyFormats(ChatFormatting.ITALIC).withColor(color);
        }
        EnumSet<ChatFormatting> next = formats.isEmpty() ? EnumSet.noneOf(ChatFormatting.class) : EnumSet.copyOf(formats);
        next.remove(ChatFormatting.ITALIC);
        return new Style(next).withColor(color);
    }

    public Style m_131155_(boolean italic) {
        return withItalic(italic);
    }
}
