package com.evtator.bookkit.api;

import com.evtator.bookkit.Bookkit;
import com.evtator.bookkit.book.BookDefinition;
import com.evtator.bookkit.book.BookRegistry;
import com.evtator.bookkit.book.BookStore;
import com.evtator.bookkit.core.ProjectInfo;
import com.evtator.bookkit.core.WorkspaceManager;
import com.evtator.bookkit.network.OpenBookScreenPacket;
import com.google.gson.Gson;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Public API for Bookkit books. Other mods call these methods to check whether a book
 * is registered or to open a book for a player.
 *
 * <h3>Check if a book is loaded</h3>
 * <pre>{@code
 * if (BookKitAPI.isBookLoaded(ResourceLocation.fromNamespaceAndPath("mymod", "guide"))) {
 *     BookKitAPI.openBook(player, ResourceLocation.fromNamespaceAndPath("mymod", "guide"));
 * }
 * }</pre>
 */
public final class BookKitAPI {

    private static final Gson GSON = new Gson();

    private BookKitAPI() {
    }

    /**
     * Checks whether a book definition is registered with the given book id.
     *
     * @param bookId the full book id, e.g. {@code mymod:my_book}
     * @return {@code true} if the book is loaded
     */
    public static boolean isBookLoaded(ResourceLocation bookId) {
        // A null id counts as not loaded instead of being passed to the registry.
        return bookId != null && BookRegistry.get(bookId) != null;
    }

    /**
     * Opens the given book for the player. Prefers the version stored in the first workspace
     * whose project uses the book's namespace and falls back to the registered definition otherwise.
     */
    public static boolean openBook(ServerPlayer player, ResourceLocation bookId) {
        if (player == null || bookId == null) return false;

        BookDefinition book = BookRegistry.get(bookId);
        String workspaceName = "";

        // Prefer the live workspace copy so in-progress edits show up in-game.
        try {
            // Only the first workspace whose project mod id matches the namespace is consulted;
            // the break ends the loop even when that workspace has no valid copy of the book.
            for (String name : WorkspaceManager.listWorkspaces()) {
                ProjectInfo info = WorkspaceManager.loadProject(name);
                if (info == null || !bookId.getNamespace().equals(info.modId)) continue;
                BookDefinition live = BookStore.load(name, bookId.getPath());
                // A workspace copy is used only if validate() returns null; validate() also fills
                // in nulls and reassigns tids on the loaded copy.
                if (live != null && live.validate() == null) {
                    book = live;
                    workspaceName = name;
                }
                break;
            }
        } catch (Exception e) {
            // Any failure while scanning workspaces resets both values, so a partly applied
            // override never reaches the client.
            workspaceName = "";
            book = BookRegistry.get(bookId);
            Bookkit.LOGGER.error("[BookKit] Workspace override for {} failed, falling back to registry", bookId, e);
        }

        if (book == null) return false;
        try {
            // Gating runs per player on each call, so the packet carries only what this player may
            // see.
            book = filterGated(book, player);
            String bg = book.theme != null && book.theme.background != null ? book.theme.background : "";
            Bookkit.LOGGER.info("[BookKit] openBook {}: source={}, theme.background='{}'", bookId,
                    workspaceName.isEmpty() ? "registry" : "workspace:" + workspaceName, bg);
            // The book travels as JSON; an empty workspace name tells the client the copy came
            // from the registry.
            PacketDistributor.sendToPlayer(player, new OpenBookScreenPacket(bookId.toString(), GSON.toJson(book), workspaceName));
            return true;
        } catch (Exception e) {
            Bookkit.LOGGER.error("[BookKit] Failed to open book {} for {}", bookId, player.getGameProfile().getName(), e);
            return false;
        }
    }

    /**
     * Replaces chapters / pages gated by an advancement the player hasn't earned with
     * locked placeholders. Works on a copy, so the registry/workspace definition is never mutated.
     */
    private static BookDefinition filterGated(BookDefinition book, ServerPlayer player) {
        boolean anyGate = false;
        for (BookDefinition.Chapter ch : book.chapters) {
            if (notBlank(ch.advancement)) anyGate = true;
            for (BookDefinition.Page pg : ch.pages) if (notBlank(pg.advancement)) anyGate = true;
        }
        // Books without any advancement gate are returned as is, skipping the JSON round trip.
        if (!anyGate) return book;

        // A JSON round trip gives a deep copy, so locking below never touches the shared registry
        // or workspace object.
        BookDefinition copy = GSON.fromJson(GSON.toJson(book), BookDefinition.class);
        for (BookDefinition.Chapter ch : copy.chapters) {
            if (!hasAdvancement(player, ch.advancement)) {
                ch.locked = true;
                // A locked chapter keeps its metadata but loses all pages, so its gated pages are
                // not checked.
                ch.pages = new java.util.ArrayList<>();
                continue;
            }
            for (BookDefinition.Page pg : ch.pages) {
                if (!hasAdvancement(player, pg.advancement)) {
                    pg.locked = true;
                    pg.blocks = new java.util.ArrayList<>();
                    pg.text = "";
                    pg.item = "";
                    pg.recipe = "";
                    pg.image = "";
                }
            }
        }
        return copy;
    }

    private static boolean notBlank(String s) {
        return s != null && !s.isBlank();
    }

    /** True when the advancement id is blank (no gate), unresolvable (fail-open), or earned. */
    private static boolean hasAdvancement(ServerPlayer player, String id) {
        // Blank ids, ids that do not parse and advancements the server does not know all count as
        // earned, so a bad gate leaves content visible instead of hiding it.
        if (!notBlank(id)) return true;
        ResourceLocation rl = ResourceLocation.tryParse(id.trim());
        if (rl == null) return true;
        AdvancementHolder holder = player.server.getAdvancements().get(rl);
        if (holder == null) {
            Bookkit.LOGGER.warn("[BookKit] Unknown advancement gate '{}'", id);
            return true;
        }
        return player.getAdvancements().getOrStartProgress(holder).isDone();
    }

    /** Convenience overload taking a namespace + path. */
    public static boolean openBook(ServerPlayer player, String namespace, String path) {
        if (namespace == null || path == null) return false;
        // fromNamespaceAndPath throws on invalid characters; that exception is not caught here.
        return openBook(player, ResourceLocation.fromNamespaceAndPath(namespace, path));
    }
}
