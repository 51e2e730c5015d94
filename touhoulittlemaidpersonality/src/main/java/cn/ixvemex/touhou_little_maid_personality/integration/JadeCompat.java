/*
 * Shows extra text in Jade's tooltip for maid entities. registerClient attaches this same object
 * as the component provider for EntityMaid and marks its id as client-only, and appendTooltip asks
 * JadeClientTooltip for the text and adds it only when some is returned.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.client.JadeClientTooltip;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.config.IPluginConfig;

/**
 * Jade 联动：瞄准女仆时追加 {@link JadeClientTooltip#personalityText} 给出的文本（为 null 时不显示）。
 *
 * <p>仅注册客户端组件；服务端注册为空。
 */
public final class JadeCompat implements IWailaPlugin, IEntityComponentProvider {

    /** Jade 组件 id。 */
    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("touhou_little_maid_personality", "personality_glasses_info");

    @Override
    public void register(IWailaCommonRegistration registration) {
        // 服务端无需注册。
    }

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        // Bound to EntityMaid, so Jade calls appendTooltip only when a maid is targeted.
        registration.registerEntityComponent(this, EntityMaid.class);
        // 纯客户端特性。
        registration.markAsClientFeature(ID);
    }

    @Override
    public ResourceLocation getUid() {
        // Must equal the id passed to markAsClientFeature, so that Jade ties the client-only flag
        // to this provider.
        return ID;
    }

    @Override
    public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) {
        Component text = JadeClientTooltip.personalityText(accessor.getEntity());
        // A null result leaves the tooltip unchanged.
        if (text != null) tooltip.add(text);
    }
}
