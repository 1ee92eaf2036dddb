/*
 * Packages one BookKit project from its workspace into a single archive under the game directory's
 * bookkit/exports folder. export() streams every entry into a temporary ZIP file and then moves it
 * over the final name, so a failed run leaves any earlier export in place. The entries come from
 * fixed text builders (mod metadata, README, the Java starter class), from verbatim copies of
 * workspace folders, and from JSON the class generates itself for sounds, item models, guide items
 * and crafting recipes. All writes go through one open ZipOutputStream, and a name written twice
 * is rejected by the stream, so the order of the steps decides which copy of a file wins.
 */
package com.evtator.bookkit.export;

import com.evtator.bookkit.Bookkit;
import com.evtator.bookkit.book.BookDefinition;
import com.evtator.bookkit.book.BookStore;
import com.evtator.bookkit.content.GuideDefinition;
import com.evtator.bookkit.core.ProjectInfo;
import com.evtator.bookkit.core.WorkspaceManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Builds the archive BookKit produces for a project. What it contains depends
 * on the {@link ExportKind}: JAR yields a ready-to-run mod (mod metadata, guide
 * items, item models and recipes), ZIP yields loose files plus a README and a
 * guide item template for developers.
 */
public final class ProjectExporter {

    /**
     * Only static members; no instances are made.
     */
    private ProjectExporter() {}

    /**
     * Returns a result object rather than throwing: every failure, whether the project is missing
     * or an I/O error occurs partway, comes back as ExportResult.failure with a message.
     */
    public static ExportResult export(String projectName, ExportKind kind) {
        // A null project stops the export before any directory or file is created.
        ProjectInfo info = WorkspaceManager.loadProject(projectName);
        if (info == null) {
            return ExportResult.failure("Project '" + projectName + "' not found or corrupt.");
        }

        Path workspace = WorkspaceManager.getWorkspacePath(projectName);
        Path exportsDir = FMLPaths.GAMEDIR.get().resolve("bookkit").resolve("exports");
        // The extension comes from the kind, so a JAR and a ZIP export of the same project sit
        // side by side and never overwrite each other.
        Path finalFile = exportsDir.resolve(projectName + "." + kind.extension);
        // The archive is built under a ".tmp" name first; the real name only appears once the
        // whole archive has been written.
        Path tmpFile = exportsDir.resolve(projectName + "." + kind.extension + ".tmp");

        try {
            Files.createDirectories(exportsDir);
            // Clears a leftover temp file from an earlier crashed run, so the new stream starts
            // from an empty file.
            Files.deleteIfExists(tmpFile);

            // The stream must be closed before the move further down, because closing writes the
            // ZIP central directory; moving an unclosed file would publish an unreadable archive.
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(tmpFile))) {
                // The book list is read once and reused for the README, the starter class and the
                // per-book loop, so all three name the same books.
                List<BookDefinition> books = BookStore.list(projectName);

                // JAR exports get the files a loader needs to treat the archive as a mod; ZIP
                // exports get developer notes and a guide item template instead.
                if (kind == ExportKind.JAR) {
                    writeEntry(zip, "META-INF/MANIFEST.MF", manifest());
                    writeEntry(zip, "META-INF/neoforge.mods.toml", modsToml(info));
                    writeEntry(zip, "pack.mcmeta", packMcmeta(info));
                } else {
                    writeEntry(zip, "README.txt", readmeZip(info, projectName, books));
                    writeEntry(zip, "BOOKKIT_DEPENDENCY_SNIPPET.toml", dependencySnippet());
                    writeEntry(zip, "guide_item_example/ExampleGuideItem.java", guideItemClass(info, books));
                    writeEntry(zip, "guide_item_example/ADD_TO_ModItems.txt", guideItemRegistration(info));
                }

                // Project assets and data, namespaced under the mod id.
                copyDir(zip, workspace.resolve("assets"), "assets/" + info.modId + "/");
                // The project's own files are copied before anything is generated. For a name that
                // would be written twice, the first write wins in copyDir and a later writeEntry
                // would fail.
                copyDir(zip, workspace.resolve("data"), "data/" + info.modId + "/");

                // Editor sources for later re-import, without the backups.
                copyDir(zip, workspace.resolve("bookkit"), "bookkit/", workspace.resolve("bookkit").resolve("backups"));

                // Same prefix as the assets copy, so language files end up in assets/<modId>/lang/
                // next to the project's other client resources.
                String guidePrefix = "assets/" + info.modId + "/";

                // Language files also go where the game loads them.
                copyDir(zip, workspace.resolve("bookkit").resolve("lang"), guidePrefix + "lang/");

                // Auto-generate sounds.json when the project ships .ogg files
                // but has no sounds.json of its own, so sounds work in-game.
                if (!Files.exists(workspace.resolve("assets").resolve("sounds.json"))) {
                    // Only checked when the workspace has no assets/sounds.json, because that file
                    // was already copied by the assets step and a second entry with the same name
                    // would abort the export.
                    String soundsJson = soundsJson(info.modId, workspace.resolve("assets").resolve("sounds"));
                    if (soundsJson != null) {
                        writeEntry(zip, "assets/" + info.modId + "/sounds.json", soundsJson);
                    }
                }

                // Every book gets its raw JSON under data/<modId>/bookkit/books/, whatever the
                // export kind; the guide item files below are only written for JAR exports.
                for (BookDefinition book : books) {
                    writeEntry(zip, "data/" + info.modId + "/bookkit/books/" + book.id + ".json",
                            bookJson(workspace, book.id));

                    if (kind == ExportKind.JAR) {
                        // The item id is derived from the book id, and the same id names the guide
                        // definition, the item model, the texture lookup and the recipe file.
                        String itemId = GuideDefinition.itemIdFor(book.id);
                        writeEntry(zip, "bookkit/guides/" + itemId + ".json",
                                guideDefJson(info.modId, itemId, book));
                        // Item model: the project's item texture if it has one,
                        // else the vanilla book.
                        boolean hasTexture = Files.exists(workspace.resolve("assets").resolve("textures")
                                .resolve("item").resolve(itemId + ".png"));
                        // The texture is checked at workspace assets/textures/item/<itemId>.png,
                        // which the assets copy places at assets/<modId>/textures/item/; so for
                        // modId "mymod" and itemId "intro_guide", layer0 is
                        // "mymod:item/intro_guide" and points at that copied file.
                        String layer0 = hasTexture
                                ? info.modId + ":item/" + itemId
                                : "minecraft:item/book";
                        writeEntry(zip, "assets/" + info.modId + "/models/item/" + itemId + ".json",
                                itemModelJson(layer0));
                        // Null means the book has neither a usable grid nor a flat ingredient
                        // list, and then no recipe file is written.
                        String recipeJson = craftingRecipeJson(info.modId, itemId, book);
                        if (recipeJson != null) {
                            writeEntry(zip, "data/" + info.modId + "/recipe/" + itemId + ".json", recipeJson);
                        }
                    }
                }
            }

            // REPLACE_EXISTING lets a new export take the place of an older one. With ATOMIC_MOVE,
            // a filesystem that cannot move atomically throws here, which the catch below turns
            // into a failure.
            Files.move(tmpFile, finalFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return ExportResult.success(finalFile);
        } catch (Exception e) {
            // Covers I/O errors and runtime exceptions alike. The full stack trace goes to the
            // log; the caller only gets the exception message.
            Bookkit.LOGGER.error("[BookKit] Export failed for " + projectName, e);
            // Removes the partial archive; an error while deleting is ignored so it cannot hide
            // the original failure.
            try { Files.deleteIfExists(tmpFile); } catch (IOException ignored) {}
            return ExportResult.failure("Export failed: " + e.getMessage());
        }
    }

    // ── Raw book JSON ────────────────────────────────────────────────────────

    private static String bookJson(Path workspace, String bookId) throws IOException {
        // The book file is copied byte for byte rather than rebuilt from BookDefinition. If it is
        // missing, the read throws and the whole export fails.
        return Files.readString(workspace.resolve("bookkit").resolve("books").resolve(bookId + ".json"));
    }

    // ── Metadata ─────────────────────────────────────────────────────────────

    private static String manifest() {
        // A minimal manifest that only declares the manifest version.
        return "Manifest-Version: 1.0\n";
    }

    /**
     * Writes a fixed pack format number, and a description built from the project's display name
     * with quotes and backslashes escaped.
     */
    private static String packMcmeta(ProjectInfo info) {
        return """
            {
              "pack": {
                "pack_format": 48,
                "description": "%s BookKit content"
              }
            }
            """.formatted(escape(info.displayName));
    }

    /**
     * The format call fills eight placeholders in order: license, modId, version, displayName,
     * author and description, then modId twice more for the two dependency table headers. The
     * free-text fields pass through escape; the mod id is inserted unchanged.
     */
    private static String modsToml(ProjectInfo info) {
        return ("""
            modLoader="lowcodefml"
            loaderVersion="[4,)"
            license="%s"

            [[mods]]
            modId="%s"
            version="%s"
            displayName="%s"
            authors="%s"
            description='''%s'''

            [[dependencies."%s"]]
            modId="bookkit"
            type="required"
            versionRange="[0.0.1,)"
            ordering="AFTER"
            side="BOTH"

            [[dependencies."%s"]]
            modId="minecraft"
            type="required"
            versionRange="[1.21.1,1.22)"
            ordering="NONE"
            side="BOTH"
            """).formatted(
                escape(info.license),
                info.modId, escape(info.version), escape(info.displayName), escape(info.author), escape(info.description),
                info.modId, info.modId);
    }

    /** The dependency block users must add to their own mods.toml. */
    private static String dependencySnippet() {
        // The text matches the bookkit dependency block in modsToml except for the "your_mod_id"
        // placeholder, which the README tells the user to replace.
        return """
            [[dependencies."your_mod_id"]]
            modId="bookkit"
            type="required"
            versionRange="[0.0.1,)"
            ordering="AFTER"
            side="BOTH"
            """;
    }

    /**
     * README for the content ZIP, with CRLF line endings.
     */
    private static String readmeZip(ProjectInfo info, String projectName, List<BookDefinition> books) {
        // Every line ends with CRLF; mixing in plain "\n" would give the file uneven line endings.
        String nl = "\r\n";
        String mod = info.modId;
        StringBuilder sb = new StringBuilder();
        sb.append("==============================================================").append(nl);
        sb.append(" BookKit content export").append(nl);
        sb.append(" Project: ").append(info.displayName).append(nl);
        sb.append(" Mod id:  ").append(mod).append(nl);
        sb.append("==============================================================").append(nl).append(nl);

        sb.append("This ZIP holds the books you made in BookKit as loose files,").append(nl);
        sb.append("meant to be folded into an existing mod. Players still need the").append(nl);
        sb.append("BookKit mod installed - this ZIP does NOT include BookKit itself.").append(nl).append(nl);

        sb.append("--------------------------------------------------------------").append(nl);
        sb.append(" Just want it to work in-game? (easiest)").append(nl);
        sb.append("--------------------------------------------------------------").append(nl);
        sb.append("Use the JAR export instead:").append(nl);
        // The command shown uses the real project name, so the user can paste it as is to get the
        // JAR export.
        sb.append("    /bookkitedit export ").append(projectName).append(" jar").append(nl);
        sb.append("That builds a ready-to-run mod you just drop into your").append(nl);
        sb.append("\"mods\" folder (it also creates the guide item + recipe).").append(nl);
        sb.append("This ZIP is for developers who want the raw files.").append(nl).append(nl);

        sb.append("--------------------------------------------------------------").append(nl);
        sb.append(" Where each part goes (integrating into your own mod)").append(nl);
        sb.append("--------------------------------------------------------------").append(nl);
        sb.append("Copy into your mod's  src/main/resources/  folder:").append(nl).append(nl);
        sb.append("  assets/").append(mod).append("/").append(nl);
        sb.append("      Client resources: textures, lang, sounds, sounds.json.").append(nl);
        sb.append("  data/").append(mod).append("/").append(nl);
        sb.append("      The books the game loads, at").append(nl);
        sb.append("      data/").append(mod).append("/bookkit/books/*.json").append(nl).append(nl);

        sb.append("Merge into your mod's  META-INF/neoforge.mods.toml :").append(nl).append(nl);
        sb.append("  BOOKKIT_DEPENDENCY_SNIPPET.toml").append(nl);
        sb.append("      Paste its contents into your mods.toml (replace").append(nl);
        sb.append("      \"your_mod_id\" with ").append(mod).append(") so your mod").append(nl);
        sb.append("      declares the required dependency on \"bookkit\".").append(nl).append(nl);

        sb.append("Let players open the book (register your own item):").append(nl).append(nl);
        sb.append("  guide_item_example/").append(nl);
        sb.append("      ExampleGuideItem.java").append(nl);
        sb.append("          The item itself. Save it as its own .java file in").append(nl);
        sb.append("          your mod source; set the package + book id.").append(nl);
        sb.append("      ADD_TO_ModItems.txt").append(nl);
        sb.append("          The one registration line + imports that go into").append(nl);
        sb.append("          your existing items class (e.g. ModItems).").append(nl);
        sb.append("      No build dependency needed - the item finds BookKit at").append(nl);
        sb.append("      runtime, so users just need BookKit in their mods folder.").append(nl).append(nl);

        sb.append("Keep for editing, NOT shipped and NOT loaded at runtime:").append(nl).append(nl);
        sb.append("  bookkit/").append(nl);
        sb.append("      Your original book sources + language files exactly as").append(nl);
        sb.append("      saved in the editor. Handy to re-import into BookKit").append(nl);
        sb.append("      later. You do not need this folder in the final mod.").append(nl).append(nl);

        sb.append("--------------------------------------------------------------").append(nl);
        sb.append(" Good to know").append(nl);
        sb.append("--------------------------------------------------------------").append(nl);
        sb.append("- Once installed, books register automatically. Open one with").append(nl);
        sb.append("    /bookkit open ").append(mod).append(":<book_id>").append(nl);
        sb.append("  or from your own code via BookKitAPI.openBook(player, id).").append(nl);
        sb.append("- A finished guide item (with crafting recipe + custom").append(nl);
        sb.append("  model) is only built by the JAR export. This ZIP instead").append(nl);
        sb.append("  ships the guide_item_example/ folder so you can make one.").append(nl);
        sb.append("- Sounds: any .ogg under assets/").append(mod).append("/sounds/ is").append(nl);
        sb.append("  registered through the generated sounds.json.").append(nl).append(nl);

        sb.append("--------------------------------------------------------------").append(nl);
        sb.append(" Books in this export").append(nl);
        sb.append("--------------------------------------------------------------").append(nl);
        // A null or empty list prints "(none)" instead of an empty section.
        if (books != null && !books.isEmpty()) {
            for (BookDefinition book : books) {
                sb.append("  - ").append(mod).append(":").append(book.id);
                // Titles are trimmed and left out when blank, so a book "intro" titled
                // "Introduction" in mod "mymod" prints as "  - mymod:intro   (Introduction)", and
                // an untitled one prints as just "  - mymod:intro".
                String title = book.title == null ? "" : book.title.trim();
                if (!title.isEmpty()) {
                    sb.append("   (").append(title).append(")");
                }
                sb.append(nl);
            }
        } else {
            sb.append("  (none)").append(nl);
        }

        return sb.toString();
    }

    // ── Guide item starter (content-only = no recipe, so ship a template) ────

    /**
     * A documented, complete starter class the user saves as its own file.
     * CRLF line endings. It needs no BookKit build dependency (BookKit is found
     * at runtime by reflection).
     */
    private static String guideItemClass(ProjectInfo info, List<BookDefinition> books) {
        String nl = "\r\n";
        String mod = info.modId;
        // Only the first book fills in BOOK_ID. An empty or null list, or a null or blank first
        // id, falls back to "your_book" so the template still compiles and shows where to change
        // it.
        String exampleBook = (books != null && !books.isEmpty() && books.get(0).id != null && !books.get(0).id.isBlank())
                ? books.get(0).id
                : "your_book";

        StringBuilder sb = new StringBuilder();
        sb.append("// This is a COMPLETE, STANDALONE class. Save it as its own").append(nl);
        sb.append("// file named ExampleGuideItem.java in your mod source.").append(nl);
        sb.append("// Do NOT paste its body into ModItems or any other class.").append(nl);
        sb.append("//").append(nl);
        sb.append("// It needs NO build dependency on BookKit - it finds BookKit").append(nl);
        sb.append("// at runtime by reflection. Just keep the BookKit mod in the").append(nl);
        sb.append("// mods folder (your mods.toml already requires it).").append(nl);
        sb.append("//").append(nl);
        sb.append("// Adjust: the package line, and BOOK_ID.").append(nl).append(nl);
        sb.append("package com.example.mymod;   // <-- change to your package").append(nl).append(nl);
        sb.append("import net.minecraft.network.chat.Component;").append(nl);
        sb.append("import net.minecraft.resources.ResourceLocation;").append(nl);
        sb.append("import net.minecraft.server.level.ServerPlayer;").append(nl);
        sb.append("import net.minecraft.world.InteractionHand;").append(nl);
        sb.append("import net.minecraft.world.InteractionResultHolder;").append(nl);
        sb.append("import net.minecraft.world.entity.player.Player;").append(nl);
        sb.append("import net.minecraft.world.item.Item;").append(nl);
        sb.append("import net.minecraft.world.item.ItemStack;").append(nl);
        sb.append("import net.minecraft.world.level.Level;").append(nl).append(nl);
        sb.append("import java.lang.reflect.Method;").append(nl).append(nl);
        sb.append("public class ExampleGuideItem extends Item {").append(nl).append(nl);
        sb.append("    // The full book id (namespace:path), exactly as shown by /bookkit loaded.").append(nl);
        sb.append("    public static final ResourceLocation BOOK_ID =").append(nl);
        // The generated source builds the id as "<modId>:<bookId>", the same form the README's
        // /bookkit open example uses.
        sb.append("            ResourceLocation.parse(\"").append(mod).append(":").append(exampleBook).append("\");").append(nl).append(nl);
        // In the generated class, this field caches the reflective lookup after the first
        // successful use, so later clicks skip Class.forName.
        sb.append("    private static Method openBook;").append(nl).append(nl);
        sb.append("    public ExampleGuideItem(Properties properties) {").append(nl);
        sb.append("        super(properties);").append(nl);
        sb.append("    }").append(nl).append(nl);
        sb.append("    @Override").append(nl);
        sb.append("    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {").append(nl);
        sb.append("        ItemStack stack = player.getItemInHand(hand);").append(nl);
        // The book is opened only on the server side and only for a ServerPlayer, since the
        // reflective method takes a ServerPlayer.
        sb.append("        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {").append(nl);
        sb.append("            openBook(serverPlayer, BOOK_ID);").append(nl);
        sb.append("        }").append(nl);
        sb.append("        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());").append(nl);
        sb.append("    }").append(nl).append(nl);
        sb.append("    private static void openBook(ServerPlayer player, ResourceLocation bookId) {").append(nl);
        sb.append("        try {").append(nl);
        sb.append("            if (openBook == null) {").append(nl);
        sb.append("                openBook = Class.forName(\"com.evtator.bookkit.api.BookKitAPI\")").append(nl);
        sb.append("                        .getMethod(\"openBook\", ServerPlayer.class, ResourceLocation.class);").append(nl);
        sb.append("            }").append(nl);
        sb.append("            Object opened = openBook.invoke(null, player, bookId);").append(nl);
        // Only an explicit Boolean.FALSE result produces the "not loaded" message; any other
        // return value is treated as opened.
        sb.append("            if (Boolean.FALSE.equals(opened)) {").append(nl);
        sb.append("                player.sendSystemMessage(Component.literal(").append(nl);
        sb.append("                        \"[BookKit] Book '\" + bookId + \"' is not loaded. Check it with /bookkit loaded.\"));").append(nl);
        sb.append("            }").append(nl);
        // If the lookup or the call fails with a reflection error, the player gets the "not
        // installed" message instead of a crash.
        sb.append("        } catch (ReflectiveOperationException e) {").append(nl);
        sb.append("            player.sendSystemMessage(Component.literal(\"[BookKit] BookKit is not installed.\"));").append(nl);
        sb.append("        }").append(nl);
        sb.append("    }").append(nl);
        sb.append("}").append(nl);
        return sb.toString();
    }

    /** The paste-in snippet for the existing item registration class. CRLF line endings. */
    private static String guideItemRegistration(ProjectInfo info) {
        // Also written with CRLF endings, like the README and the starter class.
        String nl = "\r\n";
        String mod = info.modId;
        StringBuilder sb = new StringBuilder();
        sb.append("This goes into your ITEM REGISTRATION class (the one with your").append(nl);
        sb.append("DeferredRegister, usually called ModItems) - NOT into the item").append(nl);
        sb.append("class. It only registers the item; the behaviour lives in").append(nl);
        sb.append("ExampleGuideItem.java.").append(nl).append(nl);

        sb.append("1) Make sure these imports are present at the top of that file:").append(nl).append(nl);
        sb.append("       import net.minecraft.world.item.Item;").append(nl);
        sb.append("       import net.neoforged.neoforge.registries.DeferredItem;").append(nl);
        sb.append("       (You almost certainly already have a DeferredRegister.)").append(nl).append(nl);

        sb.append("2) Add this next to your other ITEMS.register(...) entries:").append(nl).append(nl);
        // Registers the item under the fixed path "guide", which matches the /give command printed
        // at the end of this text.
        sb.append("       public static final DeferredItem<Item> GUIDE = ITEMS.register(\"guide\",").append(nl);
        sb.append("               () -> new ExampleGuideItem(new Item.Properties().stacksTo(1)));").append(nl).append(nl);

        sb.append("Notes:").append(nl);
        sb.append(" - ITEMS = your existing item DeferredRegister").append(nl);
        // Names the real mod id so the user can find their existing DeferredRegister.
        sb.append("   (DeferredRegister.createItems(\"").append(mod).append("\")). Reuse it, don't add a second.").append(nl);
        sb.append(" - If ExampleGuideItem is in a different package, import it here too.").append(nl);
        sb.append(" - No BookKit import anywhere: the item finds it at runtime.").append(nl);
        sb.append(" - Give it in-game to test:  /give @s ").append(mod).append(":guide").append(nl);

        return sb.toString();
    }

    // ── I/O ──────────────────────────────────────────────────────────────────

    /** Copies {@code sourceDir} into the ZIP under {@code zipPrefix}, preserving structure. */
    private static void copyDir(ZipOutputStream zip, Path sourceDir, String zipPrefix) throws IOException {
        // Same as the four-argument form with nothing excluded.
        copyDir(zip, sourceDir, zipPrefix, null);
    }

    /**
     * @param exclude path prefix (may be null) whose subtree is skipped entirely.
     */
    private static void copyDir(ZipOutputStream zip, Path sourceDir, String zipPrefix, Path exclude) throws IOException {
        // A missing or non-directory source adds nothing and is not an error, so projects without
        // assets, data or lang still export.
        if (!Files.isDirectory(sourceDir)) return;
        try (Stream<Path> walk = Files.walk(sourceDir)) {
            // Sorting makes the entry order independent of the order the filesystem lists files
            // in.
            for (Path path : (Iterable<Path>) walk.sorted()::iterator) {
                // The root folder itself gets no entry; its contents go directly under zipPrefix.
                if (path.equals(sourceDir)) continue;
                // Path.startsWith compares whole name elements, so a folder named "backups2" is
                // not excluded, while the backups folder itself is.
                if (exclude != null && path.startsWith(exclude)) continue;
                // ZIP entry names use forward slashes; on Windows the relativized path has
                // backslashes, which are swapped here.
                String relative = sourceDir.relativize(path).toString().replace('\\', '/');
                String entryName = zipPrefix + relative;
                try {
                    if (Files.isDirectory(path)) {
                        // The trailing slash marks the entry as a directory under the ZIP naming
                        // convention, and the entry has no data.
                        zip.putNextEntry(new ZipEntry(entryName + "/"));
                        zip.closeEntry();
                    } else {
                        zip.putNextEntry(new ZipEntry(entryName));
                        // Streams the file's bytes into the open entry without closing the ZIP
                        // stream.
                        Files.copy(path, zip);
                        zip.closeEntry();
                    }
                } catch (ZipException e) {
                    // Duplicate entry: skip it rather than fail the whole export.
                    Bookkit.LOGGER.warn("[BookKit] Skipping duplicate export entry '{}': {}", entryName, e.getMessage());
                }
            }
        }
    }

    /**
     * Builds a minimal {@code sounds.json} from every {@code .ogg} under the
     * project's {@code assets/sounds/} dir, when the project doesn't already
     * provide one. Returns null when there are no valid sounds.
     *
     * <p>Sound names come from the .ogg path relative to {@code assets/sounds/}
     * (slashes kept), without the extension, so {@code effects/hit.ogg} →
     * {@code modid:effects/hit}. Skips names with uppercase/invalid chars since
     * Minecraft sound event IDs must be lowercase {@code a-z0-9/._-}.
     */
    private static String soundsJson(String modId, Path soundsDir) {
        if (!Files.isDirectory(soundsDir)) return null;
        List<String> names = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(soundsDir)) {
            for (Path file : (Iterable<Path>) walk.sorted()::iterator) {
                // Directories and other non-regular files are passed over; only regular files with
                // a ".ogg" name are considered.
                if (!Files.isRegularFile(file)) continue;
                String fileName = file.getFileName().toString();
                if (!fileName.endsWith(".ogg")) continue;
                String rel = soundsDir.relativize(file).toString().replace('\\', '/');
                // Removes exactly the four characters of ".ogg". A file named just ".ogg" leaves
                // an empty name, which then fails the pattern below because it needs at least one
                // character.
                String name = rel.substring(0, rel.length() - 4); // strip .ogg
                // The allowed characters include no quote or backslash, so the names can go into
                // the JSON below without escaping. "Boom.ogg" is logged and skipped because of its
                // capital letter.
                if (name.matches("[a-z0-9_/.-]+")) {
                    names.add(name);
                } else {
                    Bookkit.LOGGER.warn("[BookKit] Skipping sound '{}' (name must be lowercase a-z, 0-9, _ - . /)", rel);
                }
            }
        } catch (Exception e) {
            // A scan error only costs the generated sounds.json; export() goes on without it.
            Bookkit.LOGGER.warn("[BookKit] Could not scan sounds: {}", e.toString());
            return null;
        }
        // Null tells export() to write no sounds.json at all, rather than an empty object.
        if (names.isEmpty()) return null;

        StringBuilder sb = new StringBuilder("{\n");
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            sb.append("  \"").append(name).append("\": {\n");
            sb.append("    \"sounds\": [ { \"name\": \"").append(modId).append(":").append(name).append("\", \"stream\": false } ]\n");
            // Adds a comma after every entry except the last, since JSON does not allow a trailing
            // comma.
            sb.append("  }").append(i < names.size() - 1 ? ",\n" : "\n");
        }
        sb.append("}\n");
        return sb.toString();
    }

    /**
     * Builds a crafting recipe for the book if it has one. Prefers the 9-slot
     * grid (shaped recipe), then the comma-separated flat field (shapeless).
     * Returns null when there is no usable recipe. Ingredients are bare
     * {@code namespace:path} ids lowercased, with {@code minecraft:} defaulted
     * onto un-namespaced names; malformed ingredients are skipped.
     */
    private static String craftingRecipeJson(String modId, String itemId, BookDefinition book) {
        // The grid takes priority whenever it has at least one valid cell. If every grid cell is
        // empty or invalid, the flat field is tried, even though the grid was set.
        String shaped = shapedRecipeJson(modId, itemId, book.craftingGrid);
        if (shaped != null) return shaped;
        return shapelessRecipeJson(modId, itemId, book.crafting);
    }

    /** Emits a {@code minecraft:crafting_shaped} recipe from a 9-slot grid, or null. */
    private static String shapedRecipeJson(String modId, String itemId, List<String> grid) {
        // A null or empty grid means no shaped recipe, which makes the caller fall back to the
        // shapeless form.
        if (grid == null || grid.isEmpty()) return null;

        // Sanitise into a 3x3; any slot that isn't a valid ingredient id becomes empty.
        String[][] cells = new String[3][3];
        boolean any = false;
        for (int i = 0; i < 9; i++) {
            // Grids shorter than nine slots are padded with empty cells, and items past the ninth
            // are ignored. Input is trimmed and lowercased first, so " Stick " becomes "stick".
            String raw = i < grid.size() && grid.get(i) != null ? grid.get(i).trim().toLowerCase() : "";
            // Only names without a colon get the minecraft namespace: "stick" becomes
            // "minecraft:stick", while "mymod:gear" stays as it is.
            String id = raw.isEmpty() ? "" : (raw.contains(":") ? raw : "minecraft:" + raw);
            if (!id.isEmpty() && !id.matches("[a-z0-9_.-]+:[a-z0-9_/.-]+")) {
                Bookkit.LOGGER.warn("[BookKit] Skipping invalid recipe ingredient '{}' for {}", grid.get(i), itemId);
                id = "";
            }
            // Slots are filled row by row: slot 5 goes to row 1, column 2.
            cells[i / 3][i % 3] = id;
            if (!id.isEmpty()) any = true;
        }
        // A grid whose cells are all empty after cleaning yields no recipe.
        if (!any) return null;

        // Trim empty rows/columns so a small recipe is a compact pattern.
        int r0 = 0, r1 = 2, c0 = 0, c1 = 2;
        while (r0 <= r1 && rowEmpty(cells, r0)) r0++;
        while (r1 >= r0 && rowEmpty(cells, r1)) r1--;
        while (c0 <= c1 && colEmpty(cells, c0, r0, r1)) c0++;
        while (c1 >= c0 && colEmpty(cells, c1, r0, r1)) c1--;

        // Assign each distinct ingredient a pattern symbol.
        Map<String, Character> keys = new LinkedHashMap<>();
        // Symbols go to ingredients in the order they are first seen, reading row by row. Nine
        // cells mean at most nine distinct ingredients, 'a' through 'i'. The LinkedHashMap keeps
        // the key block below in that same order.
        char next = 'a';
        StringBuilder pattern = new StringBuilder();
        for (int r = r0; r <= r1; r++) {
            pattern.append("    \"");
            for (int c = c0; c <= c1; c++) {
                String id = cells[r][c];
                if (id.isEmpty()) {
                    // A space is how a shaped recipe pattern marks an empty slot.
                    pattern.append(' ');
                } else {
                    Character key = keys.get(id);
                    if (key == null) {
                        key = next;
                        keys.put(id, next);
                        next++;
                    }
                    pattern.append(key);
                }
            }
            pattern.append("\"");
            // Every pattern row except the last ends with a comma.
            pattern.append(r < r1 ? ",\n" : "\n");
        }

        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append("  \"type\": \"minecraft:crafting_shaped\",\n");
        sb.append("  \"category\": \"misc\",\n");
        sb.append("  \"pattern\": [\n").append(pattern).append("  ],\n");
        sb.append("  \"key\": {\n");
        int i = 0;
        for (Map.Entry<String, Character> entry : keys.entrySet()) {
            sb.append("    \"").append(entry.getValue()).append("\": { \"item\": \"")
              .append(entry.getKey()).append("\" }");
            i++;
            // Counts the entries written so far, so only the last key entry goes without a comma.
            sb.append(i < keys.size() ? ",\n" : "\n");
        }
        sb.append("  },\n");
        sb.append("  \"result\": {\n");
        sb.append("    \"id\": \"").append(modId).append(":").append(itemId).append("\",\n");
        sb.append("    \"count\": 1\n");
        sb.append("  }\n");
        sb.append("}\n");
        return sb.toString();
    }

    private static boolean rowEmpty(String[][] cells, int r) {
        // Checks all three columns, because it is used before the column bounds are known.
        return cells[r][0].isEmpty() && cells[r][1].isEmpty() && cells[r][2].isEmpty();
    }

    private static boolean colEmpty(String[][] cells, int c, int r0, int r1) {
        // Only looks at the rows kept after row trimming; cells in rows outside r0..r1 are all
        // empty anyway.
        for (int r = r0; r <= r1; r++) if (!cells[r][c].isEmpty()) return false;
        return true;
    }

    /** Emits a {@code minecraft:crafting_shapeless} recipe from the flat comma-separated field, or null. */
    private static String shapelessRecipeJson(String modId, String itemId, String crafting) {
        // A null or blank field yields no recipe, and the whole recipe step is then skipped for
        // this book.
        if (crafting == null || crafting.isBlank()) return null;
        List<String> ingredients = new ArrayList<>();
        // Empty parts are skipped, so "paper,,book" gives two ingredients. "Paper, leather"
        // becomes minecraft:paper and minecraft:leather.
        for (String part : crafting.split(",")) {
            String id = part.trim().toLowerCase();
            if (id.isEmpty()) continue;
            if (!id.contains(":")) id = "minecraft:" + id;
            if (!id.matches("[a-z0-9_.-]+:[a-z0-9_/.-]+")) {
                Bookkit.LOGGER.warn("[BookKit] Skipping invalid recipe ingredient '{}' for {}", part.trim(), itemId);
                continue;
            }
            ingredients.add(id);
            // Stops at nine valid ingredients, the number of slots in a crafting grid; invalid
            // parts that were skipped do not count. Repeated ids are kept, and each one fills a
            // slot.
            if (ingredients.size() >= 9) break;
        }
        // Reached when every part was blank or invalid.
        if (ingredients.isEmpty()) return null;

        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append("  \"type\": \"minecraft:crafting_shapeless\",\n");
        sb.append("  \"category\": \"misc\",\n");
        sb.append("  \"ingredients\": [\n");
        for (int i = 0; i < ingredients.size(); i++) {
            sb.append("    { \"item\": \"").append(ingredients.get(i)).append("\" }");
            sb.append(i < ingredients.size() - 1 ? ",\n" : "\n");
        }
        sb.append("  ],\n");
        sb.append("  \"result\": {\n");
        sb.append("    \"id\": \"").append(modId).append(":").append(itemId).append("\",\n");
        sb.append("    \"count\": 1\n");
        sb.append("  }\n");
        sb.append("}\n");
        return sb.toString();
    }

    private static void writeEntry(ZipOutputStream zip, String path, String content) throws IOException {
        // Unlike copyDir, nothing here catches ZipException, so writing a name that already exists
        // aborts the whole export.
        zip.putNextEntry(new ZipEntry(path));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    // ── Guide-item JSON (jar export only) ────────────────────────────────────

    /**
     * The guide item definition: display name, tooltip lines (subtitle and
     * author, when set) and glow.
     */
    private static String guideDefJson(String modId, String itemId, BookDefinition book) {
        List<String> lines = new ArrayList<>();
        // Blank subtitles and authors are left out, so a book with neither gets an empty "[]"
        // tooltip list.
        if (book.subtitle != null && !book.subtitle.isBlank()) lines.add(book.subtitle);
        if (book.author   != null && !book.author.isBlank())   lines.add("by " + book.author);
        StringBuilder linesArr = new StringBuilder("[");
        for (int i = 0; i < lines.size(); i++) {
            // Tooltip lines are escaped because they are free text inside JSON strings.
            linesArr.append("\"").append(escape(lines.get(i))).append("\"");
            if (i < lines.size() - 1) linesArr.append(", ");
        }
        linesArr.append("]");

        // The display name is escaped, the ids go in unchanged, and itemGlow is written through
        // its string form.
        return """
            {
              "bookkit_format_version": 1,
              "id": "%s",
              "book": "%s:%s",
              "display_name": "%s",
              "tooltip_lines": %s,
              "glow": %s
            }
            """.formatted(itemId, modId, book.id, escape(book.resolvedItemName()), linesArr, book.itemGlow);
    }

    private static String itemModelJson(String layer0) {
        // Uses the generated-item parent, so the model is a flat icon made from the single layer0
        // texture.
        return """
            {
              "parent": "minecraft:item/generated",
              "textures": {
                "layer0": "%s"
              }
            }
            """.formatted(layer0);
    }

    private static String escape(String value) {
        // Backslashes are doubled before quotes are escaped; in the other order, the backslash
        // added for each quote would be doubled as well. Null becomes an empty string, so a
        // missing field writes "" instead of the word null.
        return value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Callers read success first: on success, path is the final archive and message is fixed; on
     * failure, path is null and message explains the cause.
     */
    public static class ExportResult {
        public final boolean success;
        public final String message;
        public final Path path;

        private ExportResult(boolean success, String message, Path path) {
            this.success = success;
            this.message = message;
            this.path = path;
        }

        /**
         * Called only after the temp file has been moved into place, so the path points at a
         * complete archive.
         */
        public static ExportResult success(Path path) {
            return new ExportResult(true, "Export successful.", path);
        }

        /**
         * Callers must not read path from a failure result, because it is null.
         */
        public static ExportResult failure(String message) {
            return new ExportResult(false, message, null);
        }
    }
}
