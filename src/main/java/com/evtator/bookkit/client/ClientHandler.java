package com.evtator.bookkit.client;

import com.evtator.bookkit.book.BookDefinition;
import com.evtator.bookkit.client.screen.BookImageStore;
import com.evtator.bookkit.client.screen.WorkspaceSelectionScreen;
import com.evtator.bookkit.client.screen.PageEditorScreen;
import com.evtator.bookkit.client.screen.ThemeEditorScreen;
import com.google.gson.Gson;

import net.minecraft.client.Minecraft;

/**
 * Client-side entry points that open BookKit screens or react to stored images.
 * Screen construction always happens on the main client thread.
 */
public final class ClientHandler {

    private static final Gson GSON = new Gson();

    private ClientHandler() {}

    /** Open the full GUI at the workspace/book tree. */
    public static void openMainScreen() {
        Minecraft minecraft = Minecraft.getInstance();
        // Screens may only be swapped on the client thread, so construction is queued through
        // execute rather than done on the caller's thread.
        minecraft.execute(() -> minecraft.setScreen(new WorkspaceSelectionScreen()));
    }

    /**
     * Open the in-world book viewer from a compiled book's wire representation.
     * Malformed JSON leaves the screen to render its own fallback.
     *
     * @param bookId      the book's id, whose namespace is used for its assets
     * @param json        the book as JSON
     * @param projectName its project, or blank for none
     */
    public static void openBook(String bookId, String json, String projectName) {
        Minecraft minecraft = Minecraft.getInstance();
        // Decode + validate the book from the bundled json; malformed input leaves it null.
        BookDefinition parsed;
        try {
            // Any Gson failure is treated like an empty body: the viewer receives a null book and
            // draws its own fallback instead of the call failing.
            parsed = GSON.fromJson(json, BookDefinition.class);
        } catch (Exception e) {
            parsed = null;
        }
        if (parsed != null) {
            parsed.validate();
        }
        // resolve the book's own namespace from the id
        String ns = null;
        try {
            // tryParse gives null for an id it cannot read, and the catch covers anything else, so
            // the namespace is simply left null.
            net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.tryParse(bookId);
            if (rl != null) ns = rl.getNamespace();
        } catch (Exception ignored) { }
        final String namespace = ns;
        // A blank or whitespace-only project name counts as no project, so the viewer gets null
        // rather than an empty string.
        final String project = projectName != null && !projectName.isBlank()
                ? projectName : null;
        // bake the localized text in now, so the viewer renders the chosen-locale text
        final BookDefinition localized = parsed == null ? null
                : BookLang.localize(parsed, namespace, project);
        // Localizing has already happened on the calling thread; only the cache drop and the
        // screen swap are queued to the client thread.
        minecraft.execute(() -> {
            // Cached textures are cleared before the new viewer is built, so it never shows images
            // left over from the previous book.
            BookImageStore.invalidate(); // drop cached image textures
            minecraft.setScreen(new com.evtator.bookkit.client.screen.BookViewerScreen(
                    localized, namespace, project));
        });
    }

    /**
     * A page image was stored. Drop the viewer's texture caches and let whichever editor
     * is open re-fetch/re-render.
     */
    public static void imageSaved(String path) {
        BookImageStore.invalidate(); // viewers + any stale view must re-decode the new file
        Minecraft minecraft = Minecraft.getInstance();
        // Only the page editor or the theme editor is told about the new image; any other open
        // screen gets only the cache drop.
        if (minecraft.screen instanceof PageEditorScreen editor) {
            editor.onImageSaved(path);
        } else if (minecraft.screen instanceof ThemeEditorScreen themeEditor) {
            themeEditor.onImageSaved(path);
        }
    }
}
