// Stand-in for Minecraft's editable chat text. getString() resolves keys through Language.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final String fallback;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args, String fallback) {
        this.text = text;
        this.key = key;
        this.args = args;
        this.fallback = fallback;
    }

    @Override
    public String key() {
        return key;
    }

    @Override
    public Object[] args() {
        return args;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        if (key == null) {
            out.append(text);
        } else {
            String pattern = Language.getInstance().getOrDefault(key, fallback == null ? key : fallback);
            // Component arguments become plain strings here, losing their style; Minecraft keeps
            // them as components inside the result.
            Object[] shown = Arrays.stream(args).map(a -> a instanceof Component c ? c.getString() : String.valueOf(a)).toArray();
            try {
                // String.format accepts any Java specifier such as %d; Minecraft's own parser
                // accepts only %s, %n$s and %%, and treats others as an error.
                out.append(String.format(pattern, shown));
            } catch (RuntimeException badPattern) {
                out.append(pattern);
            }
        }
        siblings.forEach(s -> out.append(s.getString()));
        return out.toString();
    }

    /** The literal text of this part alone (empty for translatable text). */
    public String plainText() {
        return text == null ? "" : text;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, args, fallback);
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    public MutableComponent append(Component part) {
        siblings.add(part);
        return this;
    }

    public MutableComponent m_7220_(Component part) {
        return append(part);
    }

    public MutableComponent append(String part) {
        return append(Component.literal(part));
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        this.style = change.apply(style);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        this.style = style.applyFormats(formats);
        return this;
    }

    public MutableComponent m_130944_(ChatFormatting... formats) {
        return withStyle(formats);
    }

    public MutableComponent withStyle(ChatFormatting format) {
        this.style = style.applyFormats(format);
        return this;
    }

    public MutableComponent m_130940_(ChatFormatting format) {
        return withStyle(format);
    }

    @Override
    public String toString() {
        return getString();
    }

    public MutableComponent m_130938_(UnaryOperator<Style> change) {
        return withStyle(change);
    }

    public MutableComponent m_130946_(String part) {
        return append(part);
    }
}
