// Stand-in for Minecraft's MultiPackResourceManager: resources from pack roots (folders or opened zips), later packs win.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.ResourceLocationException;
import net.minecraft.resources.ResourceLocation;

/**
 * Takes a folder name and pack root paths and reads files straight from disk, where the game's
 * constructor takes a pack type and opened pack resources.
 */
public class MultiPackResourceManager implements ResourceManager {
    private final String type;
    private final List<Path> packs;

    /** type is "assets" or "data"; each pack root holds that folder. */
    public MultiPackResourceManager(String type, List<Path> packs) {
        this.type = type;
        this.packs = packs;
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            Path file = packs.get(i).resolve(type).resolve(location.getNamespace()).resolve(location.getPath());
            if (Files.isRegularFile(file)) {
                return Optional.of(new Resource(file));
            }
        }
        return Optional.empty();
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        for (Path pack : packs) {
            Path typeDir = pack.resolve(type);
            if (!Files.isDirectory(typeDir)) {
                continue;
            }
            try (Stream<Path> namespaces = Files.list(typeDir)) {
                for (Path nsDir : (Iterable<Path>) namespaces::iterator) {
                    String ns = nsDir.getFileName().toString().replace("/", "");
                    Path dir = nsDir.resolve(path);
                    if (!Files.isDirectory(dir)) {
                        continue;
                    }
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                            String rel = nsDir.relativize(file).toString().replace('\\', '/');
                            try {
                                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(ns, rel);
                                if (filter.test(id)) {
                                    found.put(id, new Resource(file));
                                }
                            } catch (ResourceLocationException e) {
                                // Files whose names are no valid location are left out, as the game does.
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return found;
    }
}
