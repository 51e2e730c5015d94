// Stand-in for Forge's mod list; hands on to NeoForge's.
package net.minecraftforge.fml;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return net.neoforged.fml.ModList.get().isLoaded(modId);
    }
}
