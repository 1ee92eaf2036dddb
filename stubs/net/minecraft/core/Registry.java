// Stand-in for Minecraft's Registry: ids mapped to values, both ways.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    ResourceKey<? extends Registry<T>> key();

    boolean containsKey(ResourceLocation id);

    T get(ResourceLocation id);

    ResourceLocation getKey(T value);

    /** Adds the value under the id; an id can be taken only once. */
    T registerValue(ResourceLocation id, T value);

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.registerValue(id, value);
        return value;
    }
}
