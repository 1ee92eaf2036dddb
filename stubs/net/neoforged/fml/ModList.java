// Stand-in for NeoForge's ModList: the loaded mod files.
package net.neoforged.fml;

import java.util.List;

import net.neoforged.neoforgespi.language.IModFileInfo;

public class ModList {
    /**
     * Starts empty here, so get() never gives null, unlike NeoForge's, which is null before
     * loading.
     */
    private static ModList instance = new ModList(List.of());

    private final List<IModFileInfo> modFiles;

    private ModList(List<IModFileInfo> modFiles) {
        this.modFiles = modFiles;
    }

    public static ModList of(List<IModFileInfo> modFiles) {
        instance = new ModList(List.copyOf(modFiles));
        return instance;
    }

    public static ModList get() {
        return instance;
    }

    public List<IModFileInfo> getModFiles() {
        return modFiles;
    }
}
