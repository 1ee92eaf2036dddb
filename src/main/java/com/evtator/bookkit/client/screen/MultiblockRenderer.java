/*
 * Draws a parsed block-state grid into a GUI rectangle as a tilted 3D view that spins slowly,
 * using the game's block renderer. Scale fits the largest of the three dimensions into the
 * rectangle; the pose is centred, flipped to Y-up and rotated. Each block with a model shape is
 * then drawn at its grid offset at full brightness. It is meant to run every frame, since the
 * angle comes from the wall clock, and it restores lighting and depth state when it finishes.
 */
package com.evtator.bookkit.client.screen;

import com.evtator.bookkit.book.BookMultiblock;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tiny rotating 3D preview of a parsed multiblock, drawn with real block
 * models.
 */
public final class MultiblockRenderer {

    private MultiblockRenderer() {
    }

    /** Render centered in the given rect (GUI pixels), auto-fit to the rect. */
    public static void render(GuiGraphics gfx, BookMultiblock.Parsed mb, int x, int y, int w, int h) {
        if (mb == null) {
            return;
        }
        int maxDim = Math.max(mb.sx, Math.max(mb.sy, mb.sz));
        // With w = h = 100 and maxDim = 3, scale = 90 / (3 × 1.45 + 1) ≈ 16.8 GUI pixels per
        // block.
        float scale = Math.min(w, h) * 0.9F / (maxDim * 1.45F + 1.0F);
        // One full turn every 9 seconds of wall time.
        float spin = (System.currentTimeMillis() % 9000L) / 9000.0F * 360.0F;

        // Tilted view, spinning slowly around the vertical axis.
        gfx.flush();
        RenderSystem.enableDepthTest();
        PoseStack pose = gfx.pose();
        pose.pushPose();
        // Adds half the scaled height so the model is vertically centred once Y is flipped by the
        // next scale.
        pose.translate(x + w / 2.0, y + h / 2.0 + mb.sy * scale / 2.0, 220.0);
        // Negative Y turns the GUI's downward Y into the world's upward Y.
        pose.scale(scale, -scale, scale);
        pose.mulPose(Axis.XP.rotationDegrees(30.0F));
        pose.mulPose(Axis.YP.rotationDegrees(45.0F + spin));
        // Moves the structure's centre onto the rotation pivot so it spins in place.
        pose.translate(-mb.sx / 2.0, -mb.sy / 2.0, -mb.sz / 2.0);

        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        BlockRenderDispatcher dispatcher = Minecraft.getInstance().getBlockRenderer();
        Lighting.setupFor3DItems();

        for (int gy = 0; gy < mb.sy; gy++) {
            for (int gz = 0; gz < mb.sz; gz++) {
                for (int gx = 0; gx < mb.sx; gx++) {
                    BlockState state = mb.grid[gy][gz][gx];
                    // Null cells, air, and blocks whose render shape is not a model are skipped,
                    // because renderSingleBlock is only called for model-shaped blocks here.
                    if (state == null || state.isAir() || state.getRenderShape() != RenderShape.MODEL) {
                        continue;
                    }
                    pose.pushPose();
                    pose.translate(gx, gy, gz);
                    dispatcher.renderSingleBlock(state, pose, buffers, LightTexture.FULL_BRIGHT,
                            OverlayTexture.NO_OVERLAY);
                    pose.popPose();
                }
            }
        }
        // Buffered geometry is drawn before the pose is popped and lighting and depth are
        // restored.
        buffers.endBatch();
        pose.popPose();
        Lighting.setupForFlatItems();
        RenderSystem.disableDepthTest();
    }
}
