// Stand-in for Cloth Config's GsonConfigSerializer: config/NAME.json under the game directory, through Gson.
package me.shedaniel.autoconfig.serializer;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;

public class GsonConfigSerializer<T extends ConfigData> implements ConfigSerializer<T> {
    private final Class<T> configClass;
    private final Path path;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public GsonConfigSerializer(Config definition, Class<T> configClass) {
        this.configClass = configClass;
        // Resolves against the working directory, whereas Cloth Config uses the Fabric config
        // directory.
        this.path = Path.of("config", definition.name() + ".json");
    }

    @Override
    public void serialize(T config) {
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                gson.toJson(config, writer);
            }
        } catch (IOException e) {
            // Write and read failures come out as UncheckedIOException, whereas Cloth Config
            // throws its SerializationException.
            throw new UncheckedIOException(e);
        }
    }

    /** The default when there is no file yet. */
    @Override
    public T deserialize() {
        if (!Files.exists(path)) return createDefault();
        try (Reader reader = Files.newBufferedReader(path)) {
            return gson.fromJson(reader, configClass);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public T createDefault() {
        try {
            return configClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
