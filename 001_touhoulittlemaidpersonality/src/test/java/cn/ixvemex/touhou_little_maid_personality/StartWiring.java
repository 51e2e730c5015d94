package cn.ixvemex.touhou_little_maid_personality;

import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityProvider;
import cn.ixvemex.touhou_little_maid_personality.identity.IdentityHandshake;
import cn.ixvemex.touhou_little_maid_personality.identity.IdentityPackets;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Until the start (TouhouLittleMaidPersonality, wave 3) builds, this test-only mod does the lines of its
 * constructor that the built files are reached by: the config, the personality attachment, the identity payloads
 * and the identity configuration task. Delete it when the start comes in.
 */
@Mod("touhou_little_maid_personality")
public final class StartWiring {
    public StartWiring(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.COMMON, PersonalityConfig.SPEC);
        PersonalityProvider.register(modBus);
        modBus.addListener((RegisterPayloadHandlersEvent event) -> IdentityPackets.register(event.registrar("1")));
        modBus.addListener(IdentityHandshake::onRegisterConfigurationTasks);
    }
}
