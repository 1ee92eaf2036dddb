// Stand-in for Minecraft's PlayerAdvancements: which advancements one player has.
package net.minecraft.server;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;

public class PlayerAdvancements {
    private final Set<ResourceLocation> done = new HashSet<>();

    public AdvancementProgress getOrStartProgress(AdvancementHolder holder) {
        return new AdvancementProgress(done.contains(holder.id()));
    }

    /** Grants the advancement; false when the player had it already. */
    public boolean award(AdvancementHolder holder) {
        return done.add(holder.id());
    }

    /** Takes the advancement back; false when the player did not have it. */
    public boolean revoke(AdvancementHolder holder) {
        return done.remove(holder.id());
    }
}
