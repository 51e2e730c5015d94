// Stand-in for Minecraft's game rules (the true/false ones the mod reads).
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final Key RULE_DOMOBSPAWNING = new Key("doMobSpawning", true);
    public static final Key RULE_DO_TRADER_SPAWNING = new Key("doTraderSpawning", true);
    public static final Key f_46134_ = RULE_DOMOBSPAWNING;
    public static final Key f_46125_ = RULE_DO_TRADER_SPAWNING;
    private final Map<Key, Boolean> values = new HashMap<>();

    public boolean getBoolean(Key key) {
        // Always the key's default here, since no rule can be set, unlike Minecraft.
        return values.getOrDefault(key, key.defaultValue);
    }

    public boolean m_46207_(Key key) {
        return getBoolean(key);
    }

    public record Key(String id, boolean defaultValue) {
    }
}
