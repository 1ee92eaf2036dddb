// Stand-in for Minecraft's PreparableReloadListener: something reloaded with the data packs.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /** Reloads from the given resources (the game does this in stages on worker threads). */
    void onResourceManagerReload(ResourceManager manager);
}
