// Stand-in for NeoForge's ModContainer: a loaded mod.
package net.neoforged.fml;

public abstract class ModContainer {
    public abstract String getModId();
}
