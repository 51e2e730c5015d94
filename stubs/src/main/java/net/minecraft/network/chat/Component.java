// Stand-in for Minecraft's chat text: literal or translatable contents, a style and appended parts.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    String getString();

    MutableComponent copy();

    Style getStyle();

    List<Component> getSiblings();

    /** The translation key, or null for literal text. */
    String key();

    Object[] args();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0], null);
    }

    static MutableComponent m_237113_(String text) {
        return literal(text);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0], null);
    }

    static MutableComponent m_237115_(String key) {
        return translatable(key);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args, null);
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return translatable(key, args);
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return new MutableComponent(null, key, new Object[0], fallback);
    }

    static MutableComponent m_264568_(String key, String fallback) {
        return translatableWithFallback(key, fallback);
    }
}
