// Stand-in for Minecraft's ProfilerFiller: profiling sections, none recorded.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller NONE = new ProfilerFiller() {
    };
}
