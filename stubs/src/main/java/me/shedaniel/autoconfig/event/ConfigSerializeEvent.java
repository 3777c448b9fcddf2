// Stand-in for Cloth Config's ConfigSerializeEvent: listeners told of each load and save.
package me.shedaniel.autoconfig.event;

import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.ConfigHolder;
import net.minecraft.class_1269;

public interface ConfigSerializeEvent {
    @FunctionalInterface
    interface Load<T extends ConfigData> {
        class_1269 onLoad(ConfigHolder<T> manager, T data);
    }

    @FunctionalInterface
    interface Save<T extends ConfigData> {
        class_1269 onSave(ConfigHolder<T> manager, T data);
    }
}
