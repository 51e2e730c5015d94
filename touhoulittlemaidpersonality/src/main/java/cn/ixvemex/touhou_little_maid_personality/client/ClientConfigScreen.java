package cn.ixvemex.touhou_little_maid_personality.client;

import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;

import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * Makes {@link PersonalityConfigScreen} the mod's config screen, opened from the mod list. Client
 * only: the main class calls {@link #register()} on the client distribution alone.
 */
public final class ClientConfigScreen {
    private ClientConfigScreen() {
    }

    public static void register() {
        // Without a container for MOD_ID nothing is registered. A new screen is built on each
        // opening, with the calling screen as its parent.
        ModList.get().getModContainerById(TouhouLittleMaidPersonality.MOD_ID).ifPresent(container ->
                container.registerExtensionPoint(IConfigScreenFactory.class,
                        (mod, parent) -> new PersonalityConfigScreen(parent)));
    }
}
