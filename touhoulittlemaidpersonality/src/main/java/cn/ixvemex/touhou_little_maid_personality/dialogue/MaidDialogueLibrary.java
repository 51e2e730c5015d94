/*
 * Maps personality ids to resource file keys and serves three caches of bundled dialogue: topic
 * lines with good and bad variants, daily chat lines, and vow lines. Each cache is built on first
 * request, under the class lock with double-checked locking, by walking ID_TO_KEY and reading one
 * JSON resource per key from the classpath. Keys whose file is missing, malformed or empty are
 * left out. Lookups that return lists or maps hand out copies or null, so callers may change what
 * they receive.
 */
package cn.ixvemex.touhou_little_maid_personality.dialogue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The bundled dialogue library, keyed by personality id. Read straight from the resources
 * ({@code data/touhou_little_maid_personality/dialogue/<key>.json}, plus the
 * {@code dialogue_daily} and {@code dialogue_vow} folders).
 *
 * <p>Personalities without such a file simply have no library lines.
 */
public final class MaidDialogueLibrary {
    /** A dialogue line with a {@code good} and a {@code bad} variant. */
    public record Line(String good, String bad) {}

    /** personality id -> file key. */
    private static final Map<Integer, String> ID_TO_KEY = Map.ofEntries(
            Map.entry(1, "yandere"),       Map.entry(2, "loveatfirst"),   Map.entry(3, "glutton"),
            Map.entry(4, "mischievous"),   Map.entry(5, "lazy"),          Map.entry(6, "lovebrain"),
            Map.entry(7, "battlejunkie"),  Map.entry(8, "masochist"),     Map.entry(9, "lucky"),
            Map.entry(10, "lonelyscare"),  Map.entry(11, "carnivore"),    Map.entry(12, "vegetarian"),
            Map.entry(13, "tsundere"),     Map.entry(14, "nyctophobia"),  Map.entry(15, "bugscare"),
            Map.entry(16, "picky"),        Map.entry(17, "greedy"),       Map.entry(18, "inferior"),
            Map.entry(19, "lifescare"),    Map.entry(20, "vigilant"),     Map.entry(21, "affectionate"),
            Map.entry(22, "cruel"),        Map.entry(23, "focused"),      Map.entry(24, "bigot"),
            Map.entry(25, "clumsy"),       Map.entry(26, "arrogant"),     Map.entry(27, "solitary"),
            Map.entry(28, "social"),       Map.entry(29, "noble"),        Map.entry(30, "calm"),
            Map.entry(31, "kuudere"),
            Map.entry(50, "witch"),        Map.entry(51, "saint"),        Map.entry(52, "attachment"),
            Map.entry(53, "nature"),       Map.entry(54, "fallen"));

    private static final String VOW_LINE_PREFIX =
            "message.touhou_little_maid_personality.vow_line.";

    /**
     * Translation keys for vow lines, covering id 0 plus every id in ID_TO_KEY; any other id makes
     * vowLine return null.
     */
    private static final Map<Integer, String> VOW_LINES = Map.ofEntries(
            Map.entry(0, "message.touhou_little_maid_personality.vow_line.none"),
            Map.entry(1, "message.touhou_little_maid_personality.vow_line.yandere"),
            Map.entry(2, "message.touhou_little_maid_personality.vow_line.loveatfirst"),
            Map.entry(3, "message.touhou_little_maid_personality.vow_line.glutton"),
            Map.entry(4, "message.touhou_little_maid_personality.vow_line.mischievous"),
            Map.entry(5, "message.touhou_little_maid_personality.vow_line.lazy"),
            Map.entry(6, "message.touhou_little_maid_personality.vow_line.lovebrain"),
            Map.entry(7, "message.touhou_little_maid_personality.vow_line.battlejunkie"),
            Map.entry(8, "message.touhou_little_maid_personality.vow_line.masochist"),
            Map.entry(9, "message.touhou_little_maid_personality.vow_line.lucky"),
            Map.entry(10, "message.touhou_little_maid_personality.vow_line.lonelyscare"),
            Map.entry(11, "message.touhou_little_maid_personality.vow_line.carnivore"),
            Map.entry(12, "message.touhou_little_maid_personality.vow_line.vegetarian"),
            Map.entry(13, "message.touhou_little_maid_personality.vow_line.tsundere"),
            Map.entry(14, "message.touhou_little_maid_personality.vow_line.nyctophobia"),
            Map.entry(15, "message.touhou_little_maid_personality.vow_line.bugscare"),
            Map.entry(16, "message.touhou_little_maid_personality.vow_line.picky"),
            Map.entry(17, "message.touhou_little_maid_personality.vow_line.greedy"),
            Map.entry(18, "message.touhou_little_maid_personality.vow_line.inferior"),
            Map.entry(19, "message.touhou_little_maid_personality.vow_line.lifescare"),
            Map.entry(20, "message.touhou_little_maid_personality.vow_line.vigilant"),
            Map.entry(21, "message.touhou_little_maid_personality.vow_line.affectionate"),
            Map.entry(22, "message.touhou_little_maid_personality.vow_line.cruel"),
            Map.entry(23, "message.touhou_little_maid_personality.vow_line.focused"),
            Map.entry(24, "message.touhou_little_maid_personality.vow_line.bigot"),
            Map.entry(25, "message.touhou_little_maid_personality.vow_line.clumsy"),
            Map.entry(26, "message.touhou_little_maid_personality.vow_line.arrogant"),
            Map.entry(27, "message.touhou_little_maid_personality.vow_line.solitary"),
            Map.entry(28, "message.touhou_little_maid_personality.vow_line.social"),
            Map.entry(29, "message.touhou_little_maid_personality.vow_line.noble"),
            Map.entry(30, "message.touhou_little_maid_personality.vow_line.calm"),
            Map.entry(31, "message.touhou_little_maid_personality.vow_line.kuudere"),
            Map.entry(50, "message.touhou_little_maid_personality.vow_line.witch"),
            Map.entry(51, "message.touhou_little_maid_personality.vow_line.saint"),
            Map.entry(52, "message.touhou_little_maid_personality.vow_line.attachment"),
            Map.entry(53, "message.touhou_little_maid_personality.vow_line.nature"),
            Map.entry(54, "message.touhou_little_maid_personality.vow_line.fallen"));

    /** 属性 id → 誓约台词的翻译键；未知 id 返回 null。 */
    public static String vowLine(int personalityId) {
        return VOW_LINES.get(personalityId);
    }

    /** 内置日常闲聊：属性id → 整句列表（副本）；无内置台词则返回 null。 */
    public static java.util.List<String> dailyFor(int personalityId) {
        // The copy keeps callers' edits out of the cached list, which is a mutable ArrayList even
        // though the outer map is unmodifiable.
        java.util.List<String> list = dailyAll().get(personalityId);
        return list == null ? null : new java.util.ArrayList<>(list);
    }

    /** 内置誓约台词（话题 → 台词，保序副本）；无则 null。 */
    public static java.util.LinkedHashMap<String, Line> vowLibraryFor(int personalityId) {
        // Only the map is copied; the Line records are shared, and their fields are final.
        java.util.LinkedHashMap<String, Line> map = vowAll().get(personalityId);
        return map == null ? null : new java.util.LinkedHashMap<>(map);
    }

    /**
     * Both caches stay null until their first lookup. Being volatile, they let the unlocked first
     * read in dailyAll and vowAll see a fully built map.
     */
    private static volatile Map<Integer, java.util.List<String>> dailyCache;
    private static volatile Map<Integer, java.util.LinkedHashMap<String, Line>> vowCache;

    /**
     * The field is read once without the lock and again inside it, so callers racing on first use
     * load the files only once. A map with no entries is still cached, so files are never re-read
     * after a failed load.
     */
    private static Map<Integer, java.util.List<String>> dailyAll() {
        Map<Integer, java.util.List<String>> m = dailyCache;
        if (m == null) {
            synchronized (MaidDialogueLibrary.class) {
                m = dailyCache;
                if (m == null) {
                    Map<Integer, java.util.List<String>> built = new LinkedHashMap<>();
                    for (Map.Entry<Integer, String> e : ID_TO_KEY.entrySet()) {
                        java.util.List<String> lines = loadDaily(e.getValue());
                        // An id whose file is missing, unreadable or has an empty lines array is
                        // left out, so dailyFor returns null for it rather than an empty list.
                        if (lines != null && !lines.isEmpty()) built.put(e.getKey(), lines);
                    }
                    // The cache is assigned only after the map is complete and wrapped, so no
                    // thread sees a partly filled map.
                    m = dailyCache = Collections.unmodifiableMap(built);
                }
            }
        }
        return m;
    }

    /**
     * Same scheme as dailyAll, reading from the dialogue_vow folder in the topic, good and bad
     * format.
     */
    private static Map<Integer, java.util.LinkedHashMap<String, Line>> vowAll() {
        Map<Integer, java.util.LinkedHashMap<String, Line>> m = vowCache;
        if (m == null) {
            synchronized (MaidDialogueLibrary.class) {
                m = vowCache;
                if (m == null) {
                    Map<Integer, java.util.LinkedHashMap<String, Line>> built = new LinkedHashMap<>();
                    for (Map.Entry<Integer, String> e : ID_TO_KEY.entrySet()) {
                        LinkedHashMap<String, Line> lines = loadLines(e.getValue(), "dialogue_vow");
                        if (lines != null && !lines.isEmpty()) built.put(e.getKey(), lines);
                    }
                    m = vowCache = Collections.unmodifiableMap(built);
                }
            }
        }
        return m;
    }

    /**
     * Expects an object whose lines array holds strings; {"lines":["Hi","Bye"]} gives [Hi, Bye].
     * Any exception, such as a missing lines member or an element that is not a string, drops the
     * whole file by returning null.
     */
    private static java.util.List<String> loadDaily(String key) {
        String path = "/data/touhou_little_maid_personality/dialogue_daily/" + key + ".json";
        // The leading slash makes the path absolute from the classpath root, not relative to this
        // class's package.
        try (InputStream in = MaidDialogueLibrary.class.getResourceAsStream(path)) {
            if (in == null) return null;
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JsonArray lines = JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("lines");
            java.util.List<String> out = new java.util.ArrayList<>();
            for (JsonElement el : lines) out.add(el.getAsString());
            return out;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Each element of lines needs topic, good and bad string members. A repeated topic replaces
     * the earlier Line but keeps the first one's position, as LinkedHashMap.put does. One
     * malformed element makes the whole file return null, as does a missing file.
     */
    private static LinkedHashMap<String, Line> loadLines(String key, String category) {
        String path = "/data/touhou_little_maid_personality/" + category + "/" + key + ".json";
        try (InputStream in = MaidDialogueLibrary.class.getResourceAsStream(path)) {
            if (in == null) return null;
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            JsonArray lines = root.getAsJsonArray("lines");
            LinkedHashMap<String, Line> out = new LinkedHashMap<>();
            for (JsonElement el : lines) {
                JsonObject o = el.getAsJsonObject();
                out.put(o.get("topic").getAsString(),
                        new Line(o.get("good").getAsString(), o.get("bad").getAsString()));
            }
            return out;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Topic lines for the main library come from the plain dialogue folder.
     */
    private static java.util.LinkedHashMap<String, Line> loadOne(String key) {
        return loadLines(key, "dialogue");
    }

    private MaidDialogueLibrary() {
    }

    /**
     * Gives null for any id outside 1-31 and 50-54.
     */
    public static String keyOf(int personalityId) {
        return ID_TO_KEY.get(personalityId);
    }

    /** 一只已知性格的库（保序副本），无则 null。 */
    public static java.util.LinkedHashMap<String, Line> libraryFor(int personalityId) {
        // The Line records are shared with the cache, and their fields are final strings.
        java.util.LinkedHashMap<String, Line> map = all().get(personalityId);
        return map == null ? null : new java.util.LinkedHashMap<>(map);
    }

    /**
     * Cache for the dialogue folder, filled by all() through load().
     */
    private static volatile Map<Integer, java.util.LinkedHashMap<String, Line>> cache;

    /**
     * Same locking as dailyAll, but load() builds and wraps the whole map before it is assigned.
     */
    private static Map<Integer, java.util.LinkedHashMap<String, Line>> all() {
        Map<Integer, java.util.LinkedHashMap<String, Line>> m = cache;
        if (m == null) {
            synchronized (MaidDialogueLibrary.class) {
                m = cache;
                if (m == null) {
                    m = cache = load();
                }
            }
        }
        return m;
    }

    private static Map<Integer, java.util.LinkedHashMap<String, Line>> load() {
        // Entries follow ID_TO_KEY's iteration order, which Map.ofEntries leaves unspecified;
        // callers look entries up by id, not by position.
        Map<Integer, java.util.LinkedHashMap<String, Line>> built = new LinkedHashMap<>();
        for (Map.Entry<Integer, String> e : ID_TO_KEY.entrySet()) {
            java.util.LinkedHashMap<String, Line> lines = loadOne(e.getValue());
            // Missing, failed or empty files are skipped, so libraryFor returns null for those ids
            // rather than an empty map.
            if (lines != null && !lines.isEmpty()) {
                built.put(e.getKey(), lines);
            }
        }
        return Collections.unmodifiableMap(built);
    }
}
