// Stand-in for Cloth Config's ConfigHolder: the loaded config object, its saving and its listeners.
package me.shedaniel.autoconfig;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.autoconfig.event.ConfigSerializeEvent;
import me.shedaniel.autoconfig.serializer.ConfigSerializer;

public class ConfigHolder<T extends ConfigData> {
    private final ConfigSerializer<T> serializer;
    private final List<ConfigSerializeEvent.Load<T>> loadListeners = new ArrayList<>();
    private final List<ConfigSerializeEvent.Save<T>> saveListeners = new ArrayList<>();
    private T config;

    ConfigHolder(ConfigSerializer<T> serializer) {
        this.serializer = serializer;
    }

    public T getConfig() { return config; }

    /** Reads the file and validates what it read; a config that fails validation is replaced by the default. */
    public void load() {
        T loaded = serializer.deserialize();
        try {
            loaded.validatePostLoad();
        } catch (ConfigData.ValidationException e) {
            loaded = serializer.createDefault();
        }
        config = loaded;
        loadListeners.forEach(listener -> listener.onLoad(this, config));
    }

    public synchronized void save() {
        serializer.serialize(config);
        saveListeners.forEach(listener -> listener.onSave(this, config));
    }

    public void registerLoadListener(ConfigSerializeEvent.Load<T> listener) { loadListeners.add(listener); }

    public void registerSaveListener(ConfigSerializeEvent.Save<T> listener) { saveListeners.add(listener); }
}
