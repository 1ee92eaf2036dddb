// Stand-in for Minecraft's ResourceManager: finds and lists the files of the loaded packs.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation location);

    /** Every file under {@code <assets|data>/<ns>/<path>/}, keyed by {@code <ns>:<path>/<rest>}. */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);
}
