// Stand-in for FML's ModLoader: finds the @Mod classes of the mods on the class path, constructs them with their
// mod bus and container (common ones first, then those of this dist), then posts the registration events.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("ModLoader");
    private static final byte[] MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);
    private static final Map<String, ModContainer> MODS = new LinkedHashMap<>();
    private static boolean loaded;

    public static List<ModContainer> mods() { return List.copyOf(MODS.values()); }

    public static boolean isLoaded() { return loaded; }

    /**
     * Loads every mod once per JVM, in a game directory: later calls do nothing (the mods keep their static
     * state, as in one game session).
     */
    public static synchronized void load(Dist dist, Path gameDir) {
        if (loaded) return;
        loaded = true;
        FMLPaths.loadAbsolutePaths(gameDir);
        FMLEnvironment.dist = dist;
        List<Class<?>> common = new ArrayList<>(), sided = new ArrayList<>();
        for (Class<?> type : findModClasses()) {
            List<Dist> dists = Arrays.asList(type.getAnnotation(Mod.class).dist());
            if (dists.containsAll(List.of(Dist.values()))) common.add(type);
            else if (dists.contains(dist)) sided.add(type);
        }
        common.addAll(sided);
        for (Class<?> type : common) construct(type, dist);
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) postEvent(new RegisterEvent(registry));
        postEvent(new RegisterPayloadHandlersEvent());
        LOGGER.info("Loaded {} on {}: {}", MODS.keySet(), dist, gameDir);
    }

    /** Posts a mod-bus event to every mod, in load order. */
    public static <T extends Event & IModBusEvent> T postEvent(T event) {
        for (ModContainer mod : MODS.values()) mod.getEventBus().post(event);
        return event;
    }

    private static void construct(Class<?> type, Dist dist) {
        String id = type.getAnnotation(Mod.class).value();
        ModContainer container = MODS.computeIfAbsent(id,
                key -> new ModContainer(key, BusBuilder.builder().markerType(IModBusEvent.class).build()));
        Constructor<?> constructor = type.getConstructors()[0];
        Object[] args = Arrays.stream(constructor.getParameterTypes()).map(p -> p == ModContainer.class ? container
                : p == Dist.class ? dist : p.isInstance(container.getEventBus()) ? container.getEventBus() : fail(type, p))
                .toArray();
        try {
            constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            // A throwing mod ends the load here, with later mods unbuilt and no registration
            // events posted; FML reports construction failures as a mod loading error.
            throw new IllegalStateException("Mod " + id + " failed to construct " + type.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + type.getName(), e);
        }
    }

    private static Object fail(Class<?> type, Class<?> param) {
        throw new IllegalStateException(type.getName() + ": a mod constructor cannot take " + param.getName());
    }

    /** The classes annotated with @Mod under each root holding a META-INF/neoforge.mods.toml. */
    private static List<Class<?>> findModClasses() {
        List<Class<?>> out = new ArrayList<>();
        ClassLoader loader = ModLoader.class.getClassLoader();
        try {
            for (URL toml : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
                URI uri = toml.toURI();
                FileSystem jar = uri.getScheme().equals("jar") ? FileSystems.newFileSystem(uri, Map.of()) : null;
                try (jar) {
                    Path root = Path.of(uri).getParent().getParent();
                    try (Stream<Path> files = Files.walk(root)) {
                        for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                            if (!contains(file, MOD_ANNOTATION)) continue;
                            String name = root.relativize(file).toString().replace(root.getFileSystem().getSeparator(), ".");
                            Class<?> type = Class.forName(name.substring(0, name.length() - 6), false, loader);
                            if (type.isAnnotationPresent(Mod.class)) out.add(type);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot scan the mods", e);
        }
        return out;
    }

    private static boolean contains(Path file, byte[] needle) throws IOException {
        byte[] bytes;
        try (InputStream in = Files.newInputStream(file)) {
            bytes = in.readAllBytes();
        }
        outer:
        for (int i = 0; i + needle.length <= bytes.length; i++) {
            for (int j = 0; j < needle.length; j++) if (bytes[i + j] != needle[j]) continue outer;
            return true;
        }
        return false;
    }
}
