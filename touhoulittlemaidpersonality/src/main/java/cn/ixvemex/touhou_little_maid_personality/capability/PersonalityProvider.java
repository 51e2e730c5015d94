/*
 * Static-only holder, never instantiated, that hooks the personality attachment registry onto a
 * caller-supplied mod event bus.
 */
package cn.ixvemex.touhou_little_maid_personality.capability;

import net.neoforged.bus.api.IEventBus;

/** 注册入口：把人格 AttachmentType 注册到模组总线。 */
public final class PersonalityProvider {
    private PersonalityProvider() {
    }

    public static void register(IEventBus modBus) {
        // Delegates entirely to the shared registry; this class adds no other setup.
        PersonalityCapabilities.ATTACHMENT_TYPES.register(modBus);
    }
}
