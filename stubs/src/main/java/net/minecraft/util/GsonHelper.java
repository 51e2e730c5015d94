// Stand-in for Minecraft's JSON helpers.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public final class GsonHelper {
    private GsonHelper() {
    }

    public static JsonArray getAsJsonArray(JsonObject json, String key) {
        JsonElement e = json.get(key);
        // A present value of the wrong type also gets the "Missing" message here, as in
        // getAsString, while the game names the type it found.
        if (e == null || !e.isJsonArray()) {
            throw new JsonSyntaxException("Missing " + key + ", expected to find a JsonArray");
        }
        return e.getAsJsonArray();
    }

    public static JsonArray m_13933_(JsonObject json, String key) {
        return getAsJsonArray(json, key);
    }

    public static String getAsString(JsonObject json, String key) {
        JsonElement e = json.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            throw new JsonSyntaxException("Missing " + key + ", expected to find a string");
        }
        return e.getAsString();
    }

    public static String m_13906_(JsonObject json, String key) {
        return getAsString(json, key);
    }

    public static String getAsString(JsonObject json, String key, String fallback) {
        return json.has(key) ? getAsString(json, key) : fallback;
    }

    public static String m_13851_(JsonObject json, String key, String fallback) {
        return getAsString(json, key, fallback);
    }
}
