// Stand-in for the API of the optional book mod Patchouli (id "patchouli"): opening a book for a player. Without the
// mod named present (net.neoforged.fml.ModList) the class refuses to load, as a missing mod's would.
package vazkii.patchouli.api;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import vazkii.patchouli.StandInPatchouli;

public final class PatchouliAPI {
    static {
        if (!ModList.get().isLoaded("patchouli")) {
            throw new NoClassDefFoundError("vazkii/patchouli/api/PatchouliAPI (patchouli is not loaded)");
        }
    }

    private static final IPatchouliAPI INSTANCE = (player, book) -> StandInPatchouli.open(player.getUUID(), book);

    private PatchouliAPI() {
    }

    public static IPatchouliAPI get() {
        return INSTANCE;
    }

    public interface IPatchouliAPI {
        void openBookGUI(ServerPlayer player, ResourceLocation book);
    }
}
