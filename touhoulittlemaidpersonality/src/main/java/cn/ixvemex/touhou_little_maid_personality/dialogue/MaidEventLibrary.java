/*
 * Supplies event dialogue lines by pool key, parsing one bundled JSON resource the first time
 * either lookup runs and keeping the result for the rest of the run. Both randomLine and line go
 * through all(), which loads at most once behind a double-checked lock, so callers only ever see
 * null for a missing pool or a bad index, never a load error.
 */
package cn.ixvemex.touhou_little_maid_personality.dialogue;

/**
 * 女仆事件台词库：从资源 JSON 读取「事件池→句池」，首次使用时加载并缓存。
 * 【格式】{@code { "events": { "<池key>": [句,...], ... } }}。
 * 读不到/解析失败时整库为空（调用方自然静默）；单池格式坏只跳该池；单句非字符串跳过并记一条警告。
 */
public final class MaidEventLibrary {
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(MaidEventLibrary.class);
    private static final String RESOURCE =
            "/data/touhou_little_maid_personality/dialogue/maid_event_lines.json";

    /**
     * Volatile, so a map published by one thread is seen complete by the others; null means not
     * yet loaded.
     */
    private static volatile java.util.Map<String, java.util.List<String>> cache;

    private MaidEventLibrary() {
    }

    /** 随机取池中一句；池不存在或为空时返回 null。 */
    public static String randomLine(String poolKey, net.minecraft.util.RandomSource rng) {
        java.util.List<String> pool = all().get(poolKey);
        if (pool == null || pool.isEmpty()) {
            return null;
        }
        return pool.get(rng.m_188503_(pool.size()));
    }

    /** 取池中第 i 句；池不存在或下标越界时返回 null。 */
    public static String line(String poolKey, int i) {
        java.util.List<String> pool = all().get(poolKey);
        // Negative and too-large indices both return null instead of throwing.
        if (pool == null || i < 0 || i >= pool.size()) {
            return null;
        }
        return pool.get(i);
    }

    private static java.util.Map<String, java.util.List<String>> all() {
        java.util.Map<String, java.util.List<String>> local = cache;
        if (local == null) {
            synchronized (MaidEventLibrary.class) {
                // Read again inside the lock, so a thread that waited does not load a second time.
                local = cache;
                if (local == null) {
                    local = load();
                    // An empty result is cached as well, so a failed load is not retried.
                    cache = local;
                }
            }
        }
        return local;
    }

    private static java.util.Map<String, java.util.List<String>> load() {
        java.util.Map<String, java.util.List<String>> out = new java.util.LinkedHashMap<>();
        try (java.io.InputStream in = MaidEventLibrary.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                // A missing resource yields an empty library instead of an error.
                return java.util.Collections.emptyMap();
            }
            com.google.gson.JsonObject root = com.google.gson.JsonParser
                    .parseString(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // If the "events" object is missing, Gson returns null here and the loop throws, which
            // the outer catch turns into an empty library.
            for (java.util.Map.Entry<String, com.google.gson.JsonElement> e
                    : root.getAsJsonObject("events").entrySet()) {
                try {
                    java.util.List<String> pool = new java.util.ArrayList<>();
                    for (com.google.gson.JsonElement node : e.getValue().getAsJsonArray()) {
                        try {
                            String s = node.getAsString();
                            // Blank strings are dropped without a warning.
                            if (!s.isBlank()) {
                                pool.add(s);
                            }
                        } catch (RuntimeException entryFail) {
                            LOGGER.warn("事件台词「{}」里有一条不是字符串，已跳过", e.getKey());
                        }
                    }
                    // Pools left with no usable lines are not stored, so lookups for them see
                    // null.
                    if (!pool.isEmpty()) {
                        out.put(e.getKey(), java.util.Collections.unmodifiableList(pool));
                    }
                } catch (RuntimeException badPool) {
                    LOGGER.warn("事件台词「{}」格式不正确（应为字符串数组），已跳过该条目：{}", e.getKey(), badPool.toString());
                }
            }
        } catch (Exception io) {
            LOGGER.warn("女仆事件台词库加载失败，本次事件台词将全部静默：{}", io.toString());
            return java.util.Collections.emptyMap();
        }
        // Both the map and each pool are unmodifiable, so callers cannot change the shared cache.
        return java.util.Collections.unmodifiableMap(out);
    }
}
