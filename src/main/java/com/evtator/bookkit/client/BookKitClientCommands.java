/*
 * Registers the client-side "bookkitedit" command tree and runs its subcommands against project
 * workspaces and their book files. The registration event hands the dispatcher to register, which
 * puts allowed in front of the whole tree and sends each subcommand either to ClientProjectActions
 * or to the private handlers here. The handlers check that the project exists through
 * WorkspaceManager, read or write books through BookStore, and report back through the send,
 * success and error helpers. The lint and export commands share runLint, which counts every
 * warning but prints only up to a cap.
 */
package com.evtator.bookkit.client;

import com.evtator.bookkit.book.BookDefinition;
import com.evtator.bookkit.book.BookLinter;
import com.evtator.bookkit.book.BookStore;
import com.evtator.bookkit.core.ProjectInfo;
import com.evtator.bookkit.core.WorkspaceManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * Subscribes on the game bus and only on the client distribution, so onRegisterClientCommands runs
 * when client commands are being registered.
 */
@EventBusSubscriber(modid = "bookkit", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class BookKitClientCommands {
    private BookKitClientCommands() {
    }

    /**
     * Suggests existing workspace names for every "project" argument; the list is fetched again on
     * each request, so a newly created project shows up without registering the commands again.
     */
    private static final SuggestionProvider<CommandSourceStack> PROJECTS = (ctx, builder) ->
            SharedSuggestionProvider.suggest(WorkspaceManager.listWorkspaces(), builder);

    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * Gate for the whole tree: anyone hosting a singleplayer (integrated) server passes, and
     * otherwise the source needs permission level 2.
     */
    private static boolean allowed(CommandSourceStack source) {
        if (Minecraft.getInstance().hasSingleplayerServer()) {
            return true;
        }
        return source.hasPermission(2);
    }

    /**
     * Argument types decide the parsing: word() stops at the first space, string() accepts a
     * quoted phrase such as "My Title", and greedyString() takes the rest of the input, so it has
     * to stay the last argument of its branch. Executors return 1 on success and 0 after reporting
     * a failure.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // additempage and additemrecipe both go through addTypedPage: additempage passes its
        // argument as the item with an empty recipe and type "item", and addrecipepage passes an
        // empty item, the recipe and type "recipe".
        dispatcher.register(Commands.literal("bookkitedit")
                .requires(BookKitClientCommands::allowed)
                .executes(ctx -> help(ctx.getSource()))
                .then(Commands.literal("help").executes(ctx -> help(ctx.getSource())))
                .then(Commands.literal("setauthor")
                        .then(Commands.argument("author", StringArgumentType.word())
                                .executes(ctx -> {
                                    // The actions called here report nothing back to the executor,
                                    // so these branches return 1 whatever the action does.
                                    ClientProjectActions.setAuthor(StringArgumentType.getString(ctx, "author"));
                                    return 1;
                                })))
                .then(Commands.literal("create")
                        .then(Commands.argument("project", StringArgumentType.word())
                                .executes(ctx -> {
                                    ClientProjectActions.createWorkspace(StringArgumentType.getString(ctx, "project"));
                                    return 1;
                                })))
                .then(Commands.literal("list").executes(ctx -> listProjects(ctx.getSource())))
                .then(Commands.literal("newbook")
                        .then(Commands.argument("project", StringArgumentType.word()).suggests(PROJECTS)
                                .then(Commands.argument("book", StringArgumentType.word())
                                        .then(Commands.argument("title", StringArgumentType.string())
                                                .executes(ctx -> {
                                                    String projectName = StringArgumentType.getString(ctx, "project");
                                                    String bookId = StringArgumentType.getString(ctx, "book");
                                                    String title = StringArgumentType.getString(ctx, "title");
                                                    // The three raw strings go straight to createBook;
                                                    // unlike books, lint and export, this branch does
                                                    // not check in this class that the project exists.
                                                    ClientProjectActions.createBook(projectName, bookId, title);
                                                    return 1;
                                                })))))
                .then(Commands.literal("books")
                        .then(Commands.argument("project", StringArgumentType.word()).suggests(PROJECTS)
                                .executes(ctx -> listBooks(ctx.getSource(), StringArgumentType.getString(ctx, "project")))))
                .then(Commands.literal("export")
                        .then(Commands.argument("project", StringArgumentType.word()).suggests(PROJECTS)
                                .then(Commands.argument("type", StringArgumentType.word())
                                        .executes(ctx -> exportProject(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "project"),
                                                StringArgumentType.getString(ctx, "type"))))))
                .then(Commands.literal("lint")
                        .then(Commands.argument("project", StringArgumentType.word()).suggests(PROJECTS)
                                .executes(ctx -> lintProject(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "project")))))
                .then(Commands.literal("addpage")
                        .then(Commands.argument("project", StringArgumentType.word()).suggests(PROJECTS)
                                .then(Commands.argument("book", StringArgumentType.word())
                                        .then(Commands.argument("chapter", StringArgumentType.word())
                                                .then(Commands.argument("text", StringArgumentType.greedyString())
                                                        .executes(ctx -> addPage(ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "project"),
                                                                StringArgumentType.getString(ctx, "book"),
                                                                StringArgumentType.getString(ctx, "chapter"),
                                                                StringArgumentType.getString(ctx, "text"))))))))
                .then(Commands.literal("additempage")
                        .then(Commands.argument("project", StringArgumentType.word()).suggests(PROJECTS)
                                .then(Commands.argument("book", StringArgumentType.word())
                                        .then(Commands.argument("chapter", StringArgumentType.word())
                                                .then(Commands.argument("item", StringArgumentType.string())
                                                        .then(Commands.argument("text", StringArgumentType.greedyString())
                                                                .executes(ctx -> addTypedPage(ctx.getSource(),
                                                                        StringArgumentType.getString(ctx, "project"),
                                                                        StringArgumentType.getString(ctx, "book"),
                                                                        StringArgumentType.getString(ctx, "chapter"),
                                                                        "item",
                                                                        StringArgumentType.getString(ctx, "item"),
                                                                        "",
                                                                        StringArgumentType.getString(ctx, "text")))))))))
                .then(Commands.literal("addrecipepage")
                        .then(Commands.argument("project", StringArgumentType.word()).suggests(PROJECTS)
                                .then(Commands.argument("book", StringArgumentType.word())
                                        .then(Commands.argument("chapter", StringArgumentType.word())
                                                .then(Commands.argument("recipe", StringArgumentType.string())
                                                        .then(Commands.argument("text", StringArgumentType.greedyString())
                                                                .executes(ctx -> addTypedPage(ctx.getSource(),
                                                                        StringArgumentType.getString(ctx, "project"),
                                                                        StringArgumentType.getString(ctx, "book"),
                                                                        StringArgumentType.getString(ctx, "chapter"),
                                                                        "recipe",
                                                                        "",
                                                                        StringArgumentType.getString(ctx, "recipe"),
                                                                        StringArgumentType.getString(ctx, "text"))))))))));
    }

    /**
     * Also the executor for a bare /bookkitedit. The § codes are Minecraft's legacy chat
     * formatting codes: §e yellow, §7 gray, §r reset.
     */
    private static int help(CommandSourceStack source) {
        send(source, "§e=== BookKit Editor ===");
        send(source, "§7/bookkit §r- Open the editor GUI");
        send(source, "§7/bookkitedit setauthor <author>");
        send(source, "§7/bookkitedit create <project>");
        send(source, "§7/bookkitedit list");
        send(source, "§7/bookkitedit newbook <project> <book_id> \"Title\"");
        send(source, "§7/bookkitedit books <project>");
        send(source, "§7/bookkitedit export <project> <jar|zip>");
        send(source, "§7/bookkitedit lint <project>");
        return 1;
    }

    /**
     * Loads each project's info to show its mod id. A workspace whose info loads as null is still
     * listed, tagged as corrupt, so one bad project does not hide the others.
     */
    private static int listProjects(CommandSourceStack source) {
        List<String> projects = WorkspaceManager.listWorkspaces();
        if (projects.isEmpty()) {
            send(source, "§7No BookKit projects yet.");
            return 1;
        }
        send(source, "§e=== BookKit Projects ===");
        for (String name : projects) {
            ProjectInfo info = WorkspaceManager.loadProject(name);
            if (info == null) {
                send(source, "§7- §f" + name + " §c(corrupt)");
            } else {
                send(source, "§7- §f" + name + " §8(" + info.modId + ")");
            }
        }
        return 1;
    }

    /**
     * Returns 0 only for a missing project; an existing project with no books is a normal result
     * and returns 1.
     */
    private static int listBooks(CommandSourceStack source, String project) {
        if (!WorkspaceManager.exists(project)) {
            error(source, "Project '" + project + "' does not exist.");
            return 0;
        }
        List<BookDefinition> books = BookStore.list(project);
        if (books.isEmpty()) {
            send(source, "§7No books in project '" + project + "'.");
            return 1;
        }
        send(source, "§e=== Books in " + project + " ===");
        for (BookDefinition book : books) {
            send(source, "§7- §f" + book.id + " §8(" + book.title + ")");
        }
        return 1;
    }

    /**
     * Lints every book against the workspace folder and the integrated server, if one is running.
     * Returns the total number of warnings, not the number printed. Example with maxShown 10 and
     * three books with 6, 5 and 4 warnings: all 6 print, then 4 of the 5, none of the last book,
     * then "... and 5 more", and the result is 15.
     */
    private static int runLint(CommandSourceStack source, String project, int maxShown) {
        Path workspace = WorkspaceManager.getWorkspacePath(project);
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        int total = 0;
        int shown = 0;
        for (BookDefinition book : BookStore.list(project)) {
            List<String> warnings = BookLinter.lint(book, workspace, server);
            for (String warning : warnings) {
                total++;
                if (shown < maxShown) {
                    send(source, "§6[" + book.id + "] §7" + warning);
                    shown++;
                }
            }
        }
        // With the Integer.MAX_VALUE cap from lintProject, shown keeps pace with total, so this
        // line prints only for the capped call from export.
        if (total > shown) {
            send(source, "§7... and " + (total - shown) + " more. Run /bookkitedit lint " + project + " for the full list.");
        }
        return total;
    }

    /**
     * The command returns 1 even when issues are found; the count only chooses between the success
     * message and the yellow summary.
     */
    private static int lintProject(CommandSourceStack source, String project) {
        if (!WorkspaceManager.exists(project)) {
            error(source, "Project '" + project + "' does not exist.");
            return 0;
        }
        int total = runLint(source, project, Integer.MAX_VALUE);
        if (total == 0) {
            success(source, "No issues found in '" + project + "'.");
        } else {
            send(source, "§e" + total + " issue(s) found in '" + project + "'.");
        }
        return 1;
    }

    /**
     * Lint is advisory here: at most 10 warnings are printed and the export runs whatever the
     * count. The type string is passed on as typed; this method does not compare it with jar or
     * zip.
     */
    private static int exportProject(CommandSourceStack source, String project, String type) {
        if (!WorkspaceManager.exists(project)) {
            error(source, "Project '" + project + "' does not exist.");
            return 0;
        }
        int issues = runLint(source, project, 10);
        if (issues > 0) {
            send(source, "§e" + issues + " issue(s) found. Exporting anyway.");
        }
        ClientProjectActions.exportProject(project, type);
        return 1;
    }

    /**
     * A plain text page is type "text" with empty item and recipe fields.
     */
    private static int addPage(CommandSourceStack source, String project, String bookId, String chapterId, String text) {
        return addTypedPage(source, project, bookId, chapterId, "text", "", "", text);
    }

    /**
     * Loads the whole book, appends one page and saves the whole book back. The chapter is created
     * on demand, so an unknown chapter id starts a new chapter instead of failing. When the save
     * fails, BookStore's message is shown and 0 is returned.
     */
    private static int addTypedPage(CommandSourceStack source, String project, String bookId, String chapterId,
                                    String type, String item, String recipe, String text) {
        if (!WorkspaceManager.exists(project)) {
            error(source, "Project '" + project + "' does not exist.");
            return 0;
        }
        BookDefinition book = BookStore.load(project, bookId);
        if (book == null) {
            error(source, "Book '" + bookId + "' does not exist.");
            return 0;
        }
        BookDefinition.Chapter chapter = findOrCreateChapter(book, chapterId);
        BookDefinition.Page page = new BookDefinition.Page();
        page.type = type;
        page.item = item;
        page.recipe = recipe;
        // Trimming removes leading and trailing spaces that the greedy text argument can carry;
        // item and recipe are stored as given.
        page.text = text.trim();
        chapter.pages.add(page);
        BookStore.SaveResult result = BookStore.save(project, book);
        if (!result.success) {
            error(source, result.message);
            return 0;
        }
        success(source, "Added " + type + " page to '" + bookId + "'.");
        return 1;
    }

    /**
     * Matches ids exactly and case-sensitively, and the first match wins. A new chapter is
     * appended at the end of book.chapters with a title derived from its id.
     */
    private static BookDefinition.Chapter findOrCreateChapter(BookDefinition book, String chapterId) {
        for (BookDefinition.Chapter existing : book.chapters) {
            if (chapterId.equals(existing.id)) {
                return existing;
            }
        }
        BookDefinition.Chapter chapter = new BookDefinition.Chapter();
        chapter.id = chapterId;
        chapter.title = titleFromId(chapterId);
        book.chapters.add(chapter);
        return chapter;
    }

    /**
     * Splits on underscores, drops empty pieces, upper-cases the first character of each piece,
     * leaves the rest as is and joins the pieces with single spaces. Example:
     * "getting__started_tips" gives "Getting Started Tips", and "_" gives an empty title because
     * split drops trailing empty pieces.
     */
    private static String titleFromId(String id) {
        String[] parts = id.split("_");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (!sb.isEmpty()) {
                sb.append(" ");
            }
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString();
    }

    /**
     * Passing false keeps this feedback from being broadcast to other operators; only this source
     * sees it.
     */
    private static void send(CommandSourceStack source, String text) {
        source.sendSuccess(() -> Component.literal(text), false);
    }

    private static void success(CommandSourceStack source, String text) {
        source.sendSuccess(() -> Component.literal("§a[BookKit] §r" + text), false);
    }

    /**
     * The red style is applied on top of the §c code in the text.
     */
    private static void error(CommandSourceStack source, String text) {
        source.sendFailure(Component.literal("§c[BookKit] " + text).withStyle(ChatFormatting.RED));
    }
}
