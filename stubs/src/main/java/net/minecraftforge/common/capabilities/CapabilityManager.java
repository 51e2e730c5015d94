// Stand-in for Forge's capability manager: one capability per type, made when first asked for.
package net.minecraftforge.common.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CapabilityManager {
    private static final Map<String, Capability<?>> BY_TYPE = new ConcurrentHashMap<>();

    private CapabilityManager() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Capability<T> get(CapabilityToken<T> token) {
        return (Capability<T>) BY_TYPE.computeIfAbsent(token.typeName(), Capability::new);
    }
}
