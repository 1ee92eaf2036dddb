// Stand-in for Minecraft's EntityRenderDispatcher: draws nothing, records which entity types were drawn.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    private final List<ResourceLocation> drawn = new ArrayList<>();

    /**
     * Empty here; in Minecraft this flag turns entity shadows on or off.
     */
    public void setRenderShadow(boolean shadow) {
    }

    public <E extends Entity> void render(E entity, double x, double y, double z, float yRot, float partialTick,
                                          PoseStack pose, MultiBufferSource buffers, int light) {
        drawn.add(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
    }

    public List<ResourceLocation> getDrawn() {
        return drawn;
    }
}
