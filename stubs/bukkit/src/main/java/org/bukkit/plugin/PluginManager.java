// Stand-in for the Bukkit server API: only the members that the DeathBans parts call.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Keeps the loaded plug-ins, enables and disables them, and hands events to their listeners. */
public class PluginManager {
    private static class Handler {
        final Plugin plugin;
        final Listener listener;
        final Method method;

        Handler(Plugin plugin, Listener listener, Method method) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
        }
    }

    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<String, JavaPlugin>();
    private final List<Handler> handlers = new ArrayList<Handler>();

    public void addPlugin(JavaPlugin plugin) {
        plugins.put(plugin.getDescription().getName(), plugin);
    }

    public Collection<JavaPlugin> getPlugins() {
        return new ArrayList<JavaPlugin>(plugins.values());
    }

    /** A loaded plug-in of that name, enabled or not, or null. */
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void enablePlugin(JavaPlugin plugin) {
        if (plugin.isEnabled())
            return;
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling: " + e, e);
        }
    }

    /** Calls onDisable of an enabled plug-in once; its listeners get no more events. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled())
            return;
        JavaPlugin javaPlugin = (JavaPlugin) plugin;
        javaPlugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        synchronized (handlers) {
            // The plug-in's scheduled tasks stay in the scheduler and still run, unlike Bukkit,
            // which cancels them when it disables a plug-in.
            handlers.removeIf(handler -> handler.plugin == plugin);
        }
        try {
            javaPlugin.setEnabled(false);
        } catch (RuntimeException e) {
            javaPlugin.getLogger().log(Level.SEVERE, "Error occurred while disabling: " + e, e);
        }
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here, and there is no priority, so handlers run in the
        // order they were registered; Bukkit also takes non-public handler methods and orders them
        // by EventPriority.
        for (Method method : listener.getClass().getMethods())
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes().length == 1)
                synchronized (handlers) {
                    handlers.add(new Handler(plugin, listener, method));
                }
    }

    /** Gives the event to each handler, in the order registered, that takes its type. */
    public void callEvent(Object event) {
        List<Handler> current;
        synchronized (handlers) {
            current = new ArrayList<Handler>(handlers);
        }
        for (Handler handler : current) {
            if (!handler.plugin.isEnabled() || !handler.method.getParameterTypes()[0].isInstance(event))
                continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException e) {
                ((JavaPlugin) handler.plugin).getLogger().log(Level.SEVERE,
                        "Could not pass " + event.getClass().getSimpleName() + ": " + e.getCause(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
