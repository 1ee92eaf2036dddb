package com.evtator.bookkit.client.screen;

import com.evtator.bookkit.Bookkit;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Renders a Minecraft entity type (the {@code "entity"} block).
 *
 * <p>The block's value is an {@link EntityType} id (e.g.
 * {@code minecraft:wither}). An entity of that type is created in the
 * current level via {@link EntityType#create} but never added to it, and is
 * drawn with its real model, slowly rotating. Instances are cached per
 * level/id; ids that fail to create are remembered so they aren't retried
 * every frame.
 */
public final class BookEntityRenderer {

    private static final Map<String, Entity> CACHE = new HashMap<>();
    private static final Set<String> FAILED = new HashSet<>();
    private static Level cachedLevel;

    private BookEntityRenderer() {}

    /** An entity instance for {@code id}, or null when it can't be created
     *  (no level loaded / unknown type id). Memoized. */
    public static Entity resolve(String id) {
        Minecraft mc = Minecraft.getInstance();
        Level level = mc.level;
        if (level == null) return null;
        // Entities belong to a level, so a new level drops all cached and failed ids.
        if (level != cachedLevel) { CACHE.clear(); FAILED.clear(); cachedLevel = level; }

        String key = id == null ? "" : id.trim();
        // Ids that failed once are never retried until the level changes.
        if (key.isEmpty() || FAILED.contains(key)) return null;

        Entity cached = CACHE.get(key);
        if (cached != null) return cached;

        try {
            Optional<EntityType<?>> type = EntityType.byString(key);
            if (type.isEmpty()) { FAILED.add(key); return null; }
            Entity entity = type.get().create(level);
            if (entity == null) { FAILED.add(key); return null; }
            CACHE.put(key, entity);
            return entity;
        } catch (Exception e) {
            Bookkit.LOGGER.warn("[BookKit] Could not create entity '{}': {}", key, e.toString());
            FAILED.add(key);
            return null;
        }
    }

    /**
     * Draw a continuously rotating {@code id} entity into the {@code w x h}
     * viewport at ({@code x}, {@code y}). Returns {@code false} when the id
     * can't be resolved (caller falls back to a labelled placeholder). Any
     * exception while rendering disables that id (logged) and also returns
     * {@code false}.
     */
    public static boolean render(GuiGraphics gfx, String id, int x, int y, int w, int h) {
        Entity entity = resolve(id);
        if (entity == null) return false;
        // Safe to trim here: resolve returned non-null, so id was not null.
        String key = id.trim();
        try {
            renderRotating(gfx, entity, x, y, w, h);
            return true;
        } catch (Exception e) {
            Bookkit.LOGGER.warn("[BookKit] Entity '{}' failed to render, disabling: {}", key, e.toString());
            FAILED.add(key);
            CACHE.remove(key);
            // Flushes any half-submitted buffers so a failed draw doesn't leak into later GUI
            // rendering.
            try { Minecraft.getInstance().renderBuffers().bufferSource().endBatch(); } catch (Exception ignored) {}
            return false;
        }
    }

    /** The actual render, with render state restored afterwards. */
    private static void renderRotating(GuiGraphics gfx, Entity entity, int x, int y, int w, int h) {
        Minecraft mc = Minecraft.getInstance();

        // Fit the entity's bounding box into the viewport with a margin.
        float bbw = Math.max(entity.getBbWidth(), 0.1f);
        float bbh = Math.max(entity.getBbHeight(), 0.1f);
        // Width is weighted by 1.2 so wide entities still fit while turning; sizes are floored at
        // 0.1 to avoid dividing by zero.
        float radius = Math.max(bbh, bbw * 1.2f);
        // E.g. a 92x116 viewport and a 2-block-tall entity: 92*0.85/2 = 39.1 pixels per block.
        float scale = Math.min(w, h) * 0.85f / radius;

        // Time-driven turntable spin — a full rotation every 9 seconds.
        float spin = (System.currentTimeMillis() % 9000) / 9000f * 360f;

        // Hold head/body rotations at the default pose so only the turntable moves.
        entity.setYRot(0f);
        entity.setXRot(0f);
        entity.yRotO = 0f;
        entity.xRotO = 0f;
        if (entity instanceof LivingEntity living) {
            living.yBodyRot = 0f;
            living.yBodyRotO = 0f;
            living.yHeadRot = 0f;
            living.yHeadRotO = 0f;
        }
        // Drive the entity's animation counter from the player's tick count.
        if (mc.player != null) entity.tickCount = mc.player.tickCount;

        // Flush pending GUI draws before the depth-tested entity render.
        gfx.flush();
        RenderSystem.enableDepthTest();

        PoseStack pose = gfx.pose();
        pose.pushPose();
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        try {
            // Center in the viewport with the feet below the middle, pulled forward in Z.
            pose.translate(x + w / 2f, y + h / 2f + bbh * scale / 2f, 220f);
            // Negative Z scale flips depth for the GUI view; the 180° Z turn below puts the model
            // upright again.
            pose.scale(scale, scale, -scale);
            pose.mulPose(Axis.ZP.rotationDegrees(180f));
            pose.mulPose(Axis.YP.rotationDegrees(spin));

            Lighting.setupForEntityInInventory();
            MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

            dispatcher.setRenderShadow(false);
            dispatcher.render(entity, 0, 0, 0, 0f, 1.0f, pose, buffers, LightTexture.FULL_BRIGHT);
            buffers.endBatch();
        } finally {
            // Restored in finally so the shadow, pose stack and lighting state stay balanced even
            // when the render throws.
            dispatcher.setRenderShadow(true);
            pose.popPose();
            Lighting.setupFor3DItems();
            RenderSystem.disableDepthTest();
        }
    }
}
