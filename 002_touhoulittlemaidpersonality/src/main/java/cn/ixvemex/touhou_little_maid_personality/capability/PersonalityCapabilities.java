package cn.ixvemex.touhou_little_maid_personality.capability;

import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;

public final class PersonalityCapabilities {
    /**
     * Resolved through a type token, so the capability must still be registered before it is
     * attached or queried.
     */
    public static final Capability<IPersonalityData> PERSONALITY = CapabilityManager.get(new CapabilityToken<>() {});
    private PersonalityCapabilities() {
    }
}
