// Stand-in for Minecraft's BlockState: the state of one block (properties are not modelled).
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public RenderShape getRenderShape() {
        // Non-air is always MODEL here; real blocks choose.
        return isAir() ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }
}
