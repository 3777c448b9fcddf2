// Stand-in for the Fabric launcher and the game's main class. It reads fabric.mod.json, weaves the mod's
// mixins into the game classes with the real Mixin library, and runs the stand-in client (class_310)
// with the mod's client entrypoints.
package net.minecraft.client.main;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public class Main {
    /** Classes that the launcher's own loader keeps: the platform's, Mixin's, ASM's, Guava's, Gson's and the launcher's. */
    private static final List<String> LAUNCHER_PACKAGES = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.",
            "org.spongepowered.", "org.objectweb.", "com.google.", "net.minecraft.client.main.");

    static ClassLoader gameLoader;

    public static void main(String[] args) throws Exception {
        JsonObject mod;
        try (InputStream in = Main.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        // Only string entries are read; Fabric also accepts objects with config and environment
        // fields, and those throw here.
        for (JsonElement config : mod.getAsJsonArray("mixins")) Mixins.addConfiguration(config.getAsString());
        LauncherMixinService service = (LauncherMixinService) MixinService.getService();
        service.enterDefaultPhase();
        IMixinTransformer transformer = service.createTransformer();

        gameLoader = new ClassLoader(Main.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (LAUNCHER_PACKAGES.stream().anyMatch(name::startsWith)) return super.loadClass(name, resolve);
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) return loaded;
                    // A class that is not on the class path may be one that Mixin generates.
                    byte[] bytes = transformer.transformClassBytes(name, name, LauncherMixinService.readClass(name));
                    if (bytes == null) throw new ClassNotFoundException(name);
                    return defineClass(name, bytes, 0, bytes.length);
                }
            }
        };
        List<String> entrypoints = new ArrayList<>();
        // Only the client list runs, as strings; Fabric also runs main entrypoints first and
        // accepts object entries.
        mod.getAsJsonObject("entrypoints").getAsJsonArray("client").forEach(entrypoint -> entrypoints.add(entrypoint.getAsString()));
        gameLoader.loadClass("net.minecraft.class_310").getMethod("run", List.class).invoke(null, entrypoints);
        System.exit(0);
    }
}
