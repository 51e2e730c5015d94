// Stand-in for the Jade mod itself (an optional mod the host carries): the loader hands it the mods' classes; it makes
// each @WailaPlugin class, lets it register its common part and, on the client, its client part. Asked for the
// tooltip of an entity looked at, it runs the components registered for that entity's class and returns their lines.
package snownee.jade;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;

import java.util.ArrayList;
import java.util.List;

public final class StandInJade {
    private static final ClientRegistration CLIENT = new ClientRegistration();
    private static final IWailaCommonRegistration COMMON = new IWailaCommonRegistration() {
    };
    private static final IPluginConfig CONFIG = new IPluginConfig() {
    };

    private StandInJade() {
    }

    /** Makes each plugin class and lets it register (its client part only on the client). */
    public static void loadPlugins(List<Class<?>> classes, boolean client) {
        for (Class<?> type : classes) {
            if (!type.isAnnotationPresent(WailaPlugin.class) || !IWailaPlugin.class.isAssignableFrom(type)) {
                continue;
            }
            IWailaPlugin plugin;
            try {
                plugin = (IWailaPlugin) type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Failed to make Jade plugin " + type, e);
            }
            plugin.register(COMMON);
            if (client) {
                plugin.registerClient(CLIENT);
            }
        }
    }

    /** The lines the registered components add for the entity looked at, in the order they registered. */
    public static List<Component> tooltip(Entity entity) {
        List<Component> lines = new ArrayList<>();
        EntityAccessor accessor = () -> entity;
        for (Registered component : CLIENT.components) {
            if (component.entityClass().isInstance(entity)) {
                component.provider().appendTooltip(lines::add, accessor, CONFIG);
            }
        }
        return lines;
    }

    private record Registered(IEntityComponentProvider provider, Class<? extends Entity> entityClass) {
    }

    public static final class ClientRegistration implements IWailaClientRegistration {
        private final List<Registered> components = new ArrayList<>();
        private final List<ResourceLocation> clientFeatures = new ArrayList<>();

        @Override
        public void registerEntityComponent(IEntityComponentProvider provider, Class<? extends Entity> entityClass) {
            components.add(new Registered(provider, entityClass));
        }

        @Override
        public void markAsClientFeature(ResourceLocation uid) {
            clientFeatures.add(uid);
        }
    }
}
