/*
 * Picks the dialogue table for a maid: a bound maid whose personality has a vow table gets that
 * table, and every other maid gets the table from MaidDialogueLibrary. Vow tables for all
 * personalities are read from classpath JSON once, on first use, and stored in an unmodifiable
 * map. Callers only ever receive copies of that map. keyOf adds a "vow|" prefix exactly when
 * libraryFor would return a vow table, so per-table selection state never mixes the two sources.
 */
package cn.ixvemex.touhou_little_maid_personality.dialogue;

import cn.ixvemex.touhou_little_maid_personality.EternalVow;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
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
 * <b>永恒的誓约</b>女仆的专属台词源：立约女仆优先用该人格的誓约台词库，没有时回落到 {@link MaidDialogueLibrary} 的原台词库；
 * 未立约女仆始终用原台词库。
 * <p>
 * 台词文件放 {@code data/touhou_little_maid_personality/dialogue_vow/{key}.json}，格式为
 * {@code {"vow":..., "lines":[{"topic","good","bad"}, ...]}}；{@code vow} 为 false 时视为无誓约台词。
 * <p>
 * <b>缓存</b>：双重检查懒加载一次，之后只读。
 */
public final class MaidVowDialogueLibrary {

    /**
     * The leading slash makes getResourceAsStream resolve from the classpath root instead of from
     * this class's package.
     */
    private static final String DIR = "/data/touhou_little_maid_personality/dialogue_vow/";
    private static final int FIRST_ROLL = 1;
    /**
     * Inclusive bounds of the personality ids that load scans; any other id never has a vow table,
     * so vowLibraryFor returns null for it.
     */
    private static final int LAST_ROLL = 31;

    /** personality → 该人格<b>永恒的誓约</b>台词映射（topic → good/bad）；懒加载一次固化。 */
    private static volatile Map<Integer, LinkedHashMap<String, MaidDialogueLibrary.Line>> cache;

    private MaidVowDialogueLibrary() {}

    /**
     * 该女仆是否永恒的誓约女仆，以 {@link EternalVow#isBound} 为准。
     */
    public static boolean isVow(EntityMaid maid) {
        return EternalVow.isBound(maid);
    }

    /**
     * 台词库选择：立约女仆用该人格的誓约台词库；该人格无誓约台词库或未立约时用原台词库。
     */
    public static LinkedHashMap<String, MaidDialogueLibrary.Line> libraryFor(EntityMaid maid, int personality) {
        if (isVow(maid)) {
            LinkedHashMap<String, MaidDialogueLibrary.Line> vow = vowLibraryFor(personality);
            if (vow != null) {
                return vow;
            }
        }
        return MaidDialogueLibrary.libraryFor(personality);
    }

    /**
     * 选词分库键：立约且该人格有誓约台词库时返回 {@code "vow|"+key}，与原台词库区分；其余用原 key。
     */
    public static String keyOf(EntityMaid maid, int personality) {
        // Uses the same test as libraryFor, so the "vow|" key is returned only when the vow table
        // is actually the one in use.
        if (isVow(maid) && vowLibraryFor(personality) != null) {
            return "vow|" + MaidDialogueLibrary.keyOf(personality);
        }
        return MaidDialogueLibrary.keyOf(personality);
    }

    /** 取该人格的誓约台词库副本；无台词文件时 null（调方回落原台词库）。 */
    public static LinkedHashMap<String, MaidDialogueLibrary.Line> vowLibraryFor(int personality) {
        LinkedHashMap<String, MaidDialogueLibrary.Line> lines = all().get(personality);
        // Copying lets callers change the returned map without touching the shared cache; the Line
        // values themselves are still shared.
        return lines == null ? null : new LinkedHashMap<>(lines);
    }

    private static Map<Integer, LinkedHashMap<String, MaidDialogueLibrary.Line>> all() {
        // Reads the volatile field once, so the fast path costs a single volatile read.
        Map<Integer, LinkedHashMap<String, MaidDialogueLibrary.Line>> local = cache;
        if (local == null) {
            synchronized (MaidVowDialogueLibrary.class) {
                // Re-checks under the lock so that only one thread runs load; cache is assigned
                // only after the map is fully built.
                local = cache;
                if (local == null) { local = load(); cache = local; }
            }
        }
        return local;
    }

    private static Map<Integer, LinkedHashMap<String, MaidDialogueLibrary.Line>> load() {
        Map<Integer, LinkedHashMap<String, MaidDialogueLibrary.Line>> result = new LinkedHashMap<>();
        for (int personality = FIRST_ROLL; personality <= LAST_ROLL; personality++) {
            String key = MaidDialogueLibrary.keyOf(personality);
            if (key == null) continue;
            LinkedHashMap<String, MaidDialogueLibrary.Line> lines = loadOne(key);
            // An empty lines array counts as having no vow table, so that personality falls back
            // to the original table.
            if (lines != null && !lines.isEmpty()) {
                result.put(personality, lines);
            }
        }
        return Collections.unmodifiableMap(result);
    }

    private static LinkedHashMap<String, MaidDialogueLibrary.Line> loadOne(String key) {
        String path = DIR + key + ".json";
        try (InputStream in = MaidVowDialogueLibrary.class.getResourceAsStream(path)) {
            if (in == null) return null; // 该人格无永恒的誓约台词 → 回落原台词库
            JsonObject root = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing "vow" field counts as true; only an explicit false disables the file.
            if (root.has("vow") && !root.get("vow").getAsBoolean()) return null;
            JsonArray lines = root.getAsJsonArray("lines");
            LinkedHashMap<String, MaidDialogueLibrary.Line> map = new LinkedHashMap<>();
            for (JsonElement el : lines) {
                JsonObject line = el.getAsJsonObject();
                // If a topic appears twice, the later entry's text wins but keeps the earlier
                // entry's position in the order.
                map.put(line.get("topic").getAsString(),
                        new MaidDialogueLibrary.Line(line.get("good").getAsString(), line.get("bad").getAsString()));
            }
            return map;
        } catch (Exception ignored) {
            return null; // JSON 坏/读失败 → 该人格回落原台词库
        }
    }
}
