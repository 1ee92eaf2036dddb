// Stand-in for Minecraft's BlockRenderDispatcher: draws nothing, records each block with the position the pose gives it.
package net.minecraft.client.renderer.block;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    /** A recorded block: its id and the translation it was drawn at. */
    public record Drawn(ResourceLocation block, double x, double y, double z) {
    }

    private final List<Drawn> drawn = new ArrayList<>();

    /**
     * Light, overlay and buffers are ignored here.
     */
    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        double[] t = pose.translation();
        drawn.add(new Drawn(BuiltInRegistries.BLOCK.getKey(state.getBlock()), t[0], t[1], t[2]));
    }

    public List<Drawn> getDrawn() {
        return drawn;
    }
}
