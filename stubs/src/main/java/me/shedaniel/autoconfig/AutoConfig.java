// Stand-in for Cloth Config's AutoConfig: one holder per config class, loaded when it registers.
package me.shedaniel.autoconfig;

import java.util.HashMap;
import java.util.Map;

import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.serializer.ConfigSerializer;

public final class AutoConfig {
    private static final Map<Class<?>, ConfigHolder<?>> holders = new HashMap<>();

    private AutoConfig() {}

    /** A class registered again keeps the holder it has. */
    public static synchronized <T extends ConfigData> ConfigHolder<T> register(Class<T> configClass, ConfigSerializer.Factory<T> serializerFactory) {
        ConfigHolder<T> holder = getConfigHolder(configClass);
        // Cloth Config throws instead when a class registers twice.
        if (holder == null) {
            holder = new ConfigHolder<>(serializerFactory.create(configClass.getAnnotation(Config.class), configClass));
            holders.put(configClass, holder);
            holder.load();
        }
        return holder;
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T extends ConfigData> ConfigHolder<T> getConfigHolder(Class<T> configClass) {
        return (ConfigHolder<T>) holders.get(configClass);
    }
}
