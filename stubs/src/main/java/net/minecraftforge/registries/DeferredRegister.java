// Stand-in for Forge's deferred register: keeps a mod's entries until registration, then puts them into the game
// registry when the RegisterEvent for that registry comes on the mod bus it was registered on.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class DeferredRegister<T> {
    private final Registry<T> registry;
    private final String modId;
    private final Map<ResourceLocation, Supplier<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(Registry<T> registry, String modId) {
        this.registry = registry;
        this.modId = modId;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modId) {
        return new DeferredRegister<>(registry.registry(), modId);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(modId, name);
        // Unlike Forge, entries added after the RegisterEvent are kept but never registered, with
        // no error.
        if (entries.putIfAbsent(id, supplier) != null) {
            throw new IllegalArgumentException("Duplicate registration " + id);
        }
        return new RegistryObject<>(registry, id);
    }

    public void register(IEventBus modBus) {
        modBus.addListener(RegisterEvent.class, this::onRegister);
    }

    private void onRegister(RegisterEvent event) {
        if (event.getRegistryKey().equals(registry.key())) {
            entries.forEach((id, supplier) -> Registry.register(registry, id, supplier.get()));
        }
    }
}
