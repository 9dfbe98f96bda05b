// Stands in for the Paper server API: registers listeners and calls their handlers for each event.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Listener listener, Method method, boolean ignoreCancelled) {
    }

    private final List<Handler> handlers = new ArrayList<>();

    /** Every @EventHandler method of the listener that takes one event, in registration order. */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Priority and the plugin argument are ignored; Paper orders handlers by priority and
        // throws for a plugin that is not enabled.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(listener, method, annotation.ignoreCancelled()));
            }
        }
    }

    /** Calls each handler whose parameter accepts the event, skipping ignoreCancelled ones once it is cancelled. */
    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)
                    || handler.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                // Rethrown here; Paper logs a handler's exception and goes on to the next handler.
                throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
