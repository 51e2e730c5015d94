/*
 * Maps each personality id to the base name of a classpath JSON file and supplies that file's
 * "lines" array of translation keys. The first call to linesFor loads every registered file once,
 * and later calls reuse the result. The loaded map is shared by all callers. Ids whose file is
 * absent, unreadable or empty are left out of the map, so linesFor gives them an empty list
 * instead.
 */
package cn.ixvemex.touhou_little_maid_personality.dialogue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 女仆日常碎碎念完整性能库。
 *
 * <p>包含 per-personality 数据，由 {@link MaidDailyDialogueSensor} 在每女仆
 * Tick 自行触发。
 *
 * <p>数据文件：
 * <pre>{@code
 * data/touhou_little_maid_personality/dialogue_daily/<key>.json
 *   {
 *     "lines": ["i18n_key_1", "i18n_key_2", ...]
 *   }
 * }</pre>
 */
public final class MaidDailyDialogueLibrary {
    /** personalityId → file base name（与 MaidDialogueLibrary 对齐的 key）。 */
    private static final Map<Integer, String> ID_TO_KEY = Map.ofEntries(
            Map.entry(1,  "yandere"),
            Map.entry(2,  "loveatfirst"),
            Map.entry(3,  "glutton"),
            Map.entry(4,  "mischievous"),
            Map.entry(5,  "lazy"),
            Map.entry(6,  "lovebrain"),
            Map.entry(7,  "battlejunkie"),
            Map.entry(8,  "masochist"),
            Map.entry(9,  "lucky"),
            Map.entry(10, "lonelyscare"),

            Map.entry(11, "carnivore"),
            Map.entry(12, "vegetarian"),
            Map.entry(13, "tsundere"),
            Map.entry(14, "nyctophobia"),
            Map.entry(15, "bugscare"),
            Map.entry(16, "picky"),
            Map.entry(17, "greedy"),
            Map.entry(18, "inferior"),
            Map.entry(19, "lifescare"),
            Map.entry(20, "vigilant"),

            Map.entry(21, "affectionate"),
            Map.entry(22, "cruel"),
            Map.entry(23, "focused"),
            Map.entry(24, "bigot"),
            Map.entry(25, "clumsy"),
            Map.entry(26, "arrogant"),
            Map.entry(27, "solitary"),
            Map.entry(28, "social"),
            Map.entry(29, "noble"),
            Map.entry(30, "calm"),
            Map.entry(31, "kuudere"),

            // 系统级性能
            Map.entry(50, "witch"),
            Map.entry(51, "saint"),
            Map.entry(52, "attachment"),
            Map.entry(53, "nature"),
            Map.entry(54, "fallen")
    );

    /**
     * Stays null until the first lookup. It is volatile so a thread reading it outside the lock
     * sees the whole unmodifiable map that another thread built.
     */
    private static volatile Map<Integer, List<String>> cache;

    private MaidDailyDialogueLibrary() {}

    /**
     * 给定 personality id，返回对应的库文件 base name（例如 {@code "noble"}）。
     * 未注册时返回 null。
     */
    public static String keyOf(int personality) {
        return ID_TO_KEY.get(personality);
    }

    /** 该 personality 的碎碎念行列表（i18n key）。未注册时返回空列表。 */
    public static List<String> linesFor(int personality) {
        // all() runs the one-time load if it has not happened yet. Ids with no lines have no entry
        // in the map, so a null here becomes an empty list.
        List<String> lines = all().get(personality);
        return lines == null ? List.of() : lines;
    }

    /**
     * Uses double-checked locking: the common path is a single volatile read, and only the first
     * callers take the class lock.
     */
    private static Map<Integer, List<String>> all() {
        Map<Integer, List<String>> local = cache;
        if (local == null) {
            synchronized (MaidDailyDialogueLibrary.class) {
                // Read again under the lock because another thread may have finished loading while
                // this one waited, and load must run only once.
                local = cache;
                if (local == null) {
                    local = load();
                    // Published only after load returns, so readers never see a half-filled map.
                    cache = local;
                }
            }
        }
        return local;
    }

    /**
     * Each registered key is loaded on its own, so one bad file drops only that personality.
     * Insertion follows ID_TO_KEY's iteration order.
     */
    private static Map<Integer, List<String>> load() {
        Map<Integer, List<String>> map = new LinkedHashMap<>();
        for (Map.Entry<Integer, String> e : ID_TO_KEY.entrySet()) {
            List<String> lines = loadOne(e.getValue());
            if (!lines.isEmpty()) {
                map.put(e.getKey(), lines);
            }
        }
        return Collections.unmodifiableMap(map);
    }

    private static List<String> loadOne(String key) {
        // The leading slash resolves the path from the classpath root rather than relative to this
        // class's package.
        String resourcePath = "/data/touhou_little_maid_personality/dialogue_daily/" + key + ".json";
        try (InputStream in = MaidDailyDialogueLibrary.class.getResourceAsStream(resourcePath)) {
            // A missing resource is treated as a personality with no lines.
            if (in == null) {
                return List.of();
            }
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            JsonArray arr = root.getAsJsonArray("lines");
            List<String> out = new ArrayList<>(arr.size());
            for (JsonElement el : arr) {
                out.add(el.getAsString());
            }
            return List.copyOf(out);
        } catch (Exception e) {
            // Any exception gives the file no lines at all, not just skipping the bad entry. This
            // covers a missing "lines" member, invalid JSON, or an array element that is not a
            // string.
            return List.of();
        }
    }
}
