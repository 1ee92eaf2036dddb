// Stand-in for NeoForge's ModFile: a mod jar (read through a zip file system) or a folder of classes and resources.
package net.neoforged.fml.loading.moddiscovery;

import java.nio.file.Path;

import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.locating.IModFile;

public class ModFile implements IModFile, IModFileInfo {
    private final String fileName;
    private final Path root;

    /** root is the folder, or the root of the jar's zip file system. */
    public ModFile(String fileName, Path root) {
        this.fileName = fileName;
        this.root = root;
    }

    public Path getRoot() {
        return root;
    }

    @Override
    public Path findResource(String... path) {
        Path p = root;
        for (String part : path) {
            p = p.resolve(part);
        }
        return p;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public IModFile getFile() {
        return this;
    }
}
