// Stand-in for Forge's event bus. It hands every call on to a real NeoForge bus, and finds listeners by Forge's
// @SubscribeEvent as well as NeoForge's, so Forge-era listener objects and classes join the same bus.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.Consumer;

public final class IEventBus {
    private final net.neoforged.bus.api.IEventBus bus;

    public IEventBus(net.neoforged.bus.api.IEventBus bus) {
        this.bus = bus;
    }

    /**
     * Registers the listeners of an object (its instance methods) or of a class (its static methods): those marked
     * with Forge's @SubscribeEvent here, those marked with NeoForge's by the NeoForge bus.
     */
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        boolean neoListeners = false;
        for (Class<?> c = type; c != null && c != Object.class; c = statics ? null : c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (Modifier.isStatic(method.getModifiers()) != statics) {
                    continue;
                }
                neoListeners |= method.isAnnotationPresent(net.neoforged.bus.api.SubscribeEvent.class);
                SubscribeEvent forge = method.getAnnotation(SubscribeEvent.class);
                // Methods without exactly one parameter are skipped silently, while Forge rejects
                // them with an exception.
                if (forge != null && method.getParameterCount() == 1) {
                    addMethodListener(statics ? null : target, method, forge);
                }
            }
        }
        if (neoListeners) {
            bus.register(target);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends net.neoforged.bus.api.Event> void addMethodListener(Object owner, Method method, SubscribeEvent forge) {
        Class<T> eventType = (Class<T>) method.getParameterTypes()[0];
        method.setAccessible(true);
        addListener(forge.priority(), forge.receiveCanceled(), eventType, event -> {
            try {
                method.invoke(owner, event);
            } catch (ReflectiveOperationException e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                if (cause instanceof RuntimeException runtime) {
                    throw runtime;
                }
                throw new IllegalStateException("Listener " + method + " failed", cause);
            }
        });
    }

    public <T extends net.neoforged.bus.api.Event> void addListener(EventPriority priority, boolean receiveCanceled,
                                                                    Class<T> eventType, Consumer<T> listener) {
        bus.addListener(net.neoforged.bus.api.EventPriority.valueOf(priority.name()), receiveCanceled, eventType, listener);
    }

    public <T extends net.neoforged.bus.api.Event> void addListener(Consumer<T> listener) {
        bus.addListener(listener);
    }

    public <T extends net.neoforged.bus.api.Event> T post(T event) {
        return bus.post(event);
    }
}
