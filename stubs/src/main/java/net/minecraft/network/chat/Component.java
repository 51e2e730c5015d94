// Stand-in for Minecraft's chat text: literal or translatable contents, a style and appended parts.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    String getString();

    MutableComponent copy();

    List<Component> getSiblings();

    /** The translation key, or null for literal text. */
    String key();

    Object[] args();

    /** Writes text to JSON and back: {"text"} or {"translate", "with"}, with "extra" parts. */
    final class Serializer {
        private Serializer() {
        }

        public static String toJson(Component component, net.minecraft.core.HolderLookup.Provider registries) {
            return toTree(component).toString();
        }

        /**
         * Writes no style or fallback here, unlike Minecraft's serializer, which also writes keys
         * such as color, bold and fallback.
         */
        private static com.google.gson.JsonObject toTree(Component component) {
            com.google.gson.JsonObject json = new com.google.gson.JsonObject();
            if (component.key() == null) {
                json.addProperty("text", component.copy().plainText());
            } else {
                json.addProperty("translate", component.key());
                com.google.gson.JsonArray with = new com.google.gson.JsonArray();
                for (Object arg : component.args()) {
                    if (arg instanceof Component c) {
                        with.add(toTree(c));
                    } else {
                        with.add(String.valueOf(arg));
                    }
                }
                if (!with.isEmpty()) {
                    json.add("with", with);
                }
            }
            if (!component.getSiblings().isEmpty()) {
                com.google.gson.JsonArray extra = new com.google.gson.JsonArray();
                component.getSiblings().forEach(s -> extra.add(toTree(s)));
                json.add("extra", extra);
            }
            return json;
        }

        public static MutableComponent fromJson(String json, net.minecraft.core.HolderLookup.Provider registries) {
            return fromTree(com.google.gson.JsonParser.parseString(json));
        }

        private static MutableComponent fromTree(com.google.gson.JsonElement element) {
            if (element.isJsonPrimitive()) {
                return literal(element.getAsString());
            }
            // A JSON array fails here, though Minecraft reads it as the first part with the rest
            // appended as siblings.
            com.google.gson.JsonObject json = element.getAsJsonObject();
            MutableComponent out;
            if (json.has("translate")) {
                java.util.List<Object> args = new java.util.ArrayList<>();
                if (json.has("with")) {
                    json.getAsJsonArray("with").forEach(a -> args.add(a.isJsonPrimitive() ? a.getAsString() : fromTree(a)));
                }
                out = translatable(json.get("translate").getAsString(), args.toArray());
            } else {
                // Objects without translate become literal text here, so Minecraft's keybind,
                // score, selector and nbt contents are not read.
                out = literal(json.has("text") ? json.get("text").getAsString() : "");
            }
            if (json.has("extra")) {
                json.getAsJsonArray("extra").forEach(e -> out.append(fromTree(e)));
            }
            return out;
        }
    }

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

    default MutableComponent m_6881_() {
        return copy();
    }

    static MutableComponent m_237119_() {
        return empty();
    }
}
