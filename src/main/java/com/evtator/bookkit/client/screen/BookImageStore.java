/*
 * Turns a page-image reference into a texture id plus its pixel size, and caches both hits and
 * misses in two static maps keyed by project, namespace and reference. resolve tries loadResource
 * first. If that fails, it tries loadDisk against the active project or, when there is none,
 * against each listed workspace in turn, and the first hit wins. Both loaders normalize the
 * reference through texturePath. invalidate empties both maps, and only after that is a reference
 * that failed once tried again.
 */
package com.evtator.bookkit.client.screen;

import com.evtator.bookkit.Bookkit;
import com.evtator.bookkit.core.WorkspaceManager;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * Resolves page-image references.
 *
 * - <namespace>:<path> forms are loaded from Minecraft resources
 *   (assets/<namespace>/textures/<path>.png).
 * - Bare paths (no colon) are first looked up in the guide namespace's
 *   resources; failing that, they are loaded from a workspace's
 *   assets/<path> on disk and registered into the texture manager once.
 *
 * Results (and misses) are cached by project, namespace and image string.
 */
public final class BookImageStore {
    private BookImageStore() {}

    /**
     * Holds the texture id to draw and the image's width and height in pixels, as read when the
     * image was loaded.
     */
    public static final class Entry {
        public final ResourceLocation texture;
        public final int width;
        public final int height;
        Entry(ResourceLocation texture, int width, int height) {
            this.texture = texture;
            this.width = width;
            this.height = height;
        }
    }

    private static final Map<String, Entry> CACHE = new HashMap<>();
    /**
     * Keys that failed to resolve, so later lookups skip both loaders and the warning until
     * invalidate runs.
     */
    private static final Map<String, Boolean> MISSING = new HashMap<>();

    public static Entry resolve(String imageRef, String activeProject, String guideNamespace) {
        if (imageRef == null || imageRef.isBlank()) return null;
        // A null project or namespace becomes an empty string, so project "p", namespace "guide"
        // and ref "a.png" give "p|guide|a.png", and a null project shares its key with an empty
        // one.
        String key = (activeProject == null ? "" : activeProject)
                + "|" + (guideNamespace == null ? "" : guideNamespace)
                + "|" + imageRef;
        Entry cached = CACHE.get(key);
        if (cached != null) return cached;
        if (Boolean.TRUE.equals(MISSING.get(key))) return null;

        Entry entry = loadResource(imageRef, guideNamespace);
        if (entry == null && activeProject != null) {
            entry = loadDisk(imageRef, activeProject, key);
        }
        if (entry == null && activeProject == null) {
            for (String ws : WorkspaceManager.listWorkspaces()) {
                // Workspaces are tried in listWorkspaces order, and each gets its own key suffix
                // "|ws:<name>", so each produces a distinct dynamic texture id; the result is
                // still cached under the plain key.
                entry = loadDisk(imageRef, ws, key + "|ws:" + ws);
                if (entry != null) break;
            }
        }
        if (entry == null) {
            MISSING.put(key, true);
            Bookkit.LOGGER.warn("[BookKit] Could not resolve image '{}' (namespace={}, project={})",
                    imageRef, guideNamespace, activeProject);
            return null;
        }
        CACHE.put(key, entry);
        return entry;
    }

    public static void invalidate() {
        CACHE.clear();
        MISSING.clear();
    }

    /**
     * Turns backslashes into slashes, then adds the "textures/" prefix and the ".png" suffix only
     * when absent: "gui\icon" becomes "textures/gui/icon.png", while "textures/x.png" stays as it
     * is.
     */
    private static String texturePath(String inner) {
        String p = inner.replace('\\', '/');
        if (!p.startsWith("textures/")) p = "textures/" + p;
        if (!p.endsWith(".png")) p = p + ".png";
        return p;
    }

    private static Entry loadResource(String imageRef, String guideNamespace) {
        ResourceLocation rl;
        try {
            // Splits at the first colon, so "mymod:gui/a" gives namespace "mymod" and path
            // "textures/gui/a.png"; a namespace or path that ResourceLocation rejects throws and
            // is treated as a miss.
            if (imageRef.contains(":")) {
                int idx = imageRef.indexOf(':');
                rl = ResourceLocation.fromNamespaceAndPath(
                        imageRef.substring(0, idx),
                        texturePath(imageRef.substring(idx + 1)));
            } else {
                if (guideNamespace == null || guideNamespace.isBlank()) return null;
                rl = ResourceLocation.fromNamespaceAndPath(guideNamespace, texturePath(imageRef));
            }
        } catch (Exception e) {
            return null;
        }

        Optional<Resource> res = Minecraft.getInstance()
                .getResourceManager()
                .getResource(rl);
        if (res.isEmpty()) return null;

        // The image is decoded only to read its size and is closed right away; the returned entry
        // points at the resource location itself.
        try (InputStream in = res.get().open();
             NativeImage img = NativeImage.read(in)) {
            return new Entry(rl, img.getWidth(), img.getHeight());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads <workspace>/assets/<texturePath> and uploads it as a DynamicTexture under a generated
     * "bookkit:dyn/..." id; any exception, including an unknown workspace or an undecodable file,
     * yields null.
     */
    private static Entry loadDisk(String imageRef, String project, String cacheKey) {
        try {
            Path file = WorkspaceManager.getWorkspacePath(project).resolve("assets").resolve(texturePath(imageRef));
            if (!Files.isRegularFile(file)) return null;
            NativeImage img;
            try (InputStream in = Files.newInputStream(file)) {
                img = NativeImage.read(in);
            }
            DynamicTexture tex = new DynamicTexture(img);
            // The key's hash keeps apart keys that sanitize alike, such as "A.png" and "a.png".
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                    "bookkit", "dyn/" + sanitize(cacheKey) + "_" + Integer.toHexString(cacheKey.hashCode()));
            Minecraft.getInstance().getTextureManager().register(id, tex);
            return new Entry(id, img.getWidth(), img.getHeight());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Lower-cases the input and turns every character outside a-z, 0-9, '_', '.', '/' and '-' into
     * '_', so "P|ns|A.png" becomes "p_ns_a.png".
     */
    private static String sanitize(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = Character.toLowerCase(s.charAt(i));
            boolean ok = (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9')
                    || c == '_' || c == '.' || c == '/' || c == '-';
            sb.append(ok ? c : '_');
        }
        return sb.toString();
    }
}
