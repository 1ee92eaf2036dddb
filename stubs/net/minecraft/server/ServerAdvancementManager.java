// Stand-in for Minecraft's ServerAdvancementManager: the advancement ids that the data packs define.
package net.minecraft.server;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> byId = new HashMap<>();

    public AdvancementHolder get(ResourceLocation id) {
        return byId.get(id);
    }

    public void replace(Collection<ResourceLocation> ids) {
        byId.clear();
        for (ResourceLocation id : ids) {
            byId.put(id, new AdvancementHolder(id));
        }
    }
}
