/*
 * Edits two settings of a theme object, the page-turn sound id and the background image path, in a
 * small self-drawn panel, and writes them into the theme only on Save or after a successful
 * upload. Test plays the typed sound through the client sound manager, and Check looks the
 * background up through BookImageStore. Upload opens a native file dialog on a daemon thread and
 * hands the chosen file back to the render thread through Minecraft.execute. There handlePicked
 * reads the file, picks a target path and sends the bytes with ClientProjectActions.setBookImage.
 * The public onImageSaved callback then applies the path, invalidates the image cache and runs
 * onSave.
 */
package com.evtator.bookkit.client.screen;

import com.evtator.bookkit.Bookkit;
import com.evtator.bookkit.book.BookDefinition;
import com.evtator.bookkit.client.ClientProjectActions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Zwei Einstellungen eines Themes: der Blaetter-Sound und das
 * Hintergrundbild. Kleines eigenes Panel im Vanilla-Look.
 */
public class ThemeEditorScreen extends Screen {
    /** Groesste PNG-Datei, die hochgeladen wird (1 MB). */
    private static final long MAX_PNG_FILE_SIZE = 1024 * 1024;

    /**
     * Screen restored by back(), which Save, Cancel and onClose all go through.
     */
    private final Screen parent;
    private final String projectName;
    /**
     * Edited in place by save() and onImageSaved(), and onSave is run right after each of those
     * writes; Cancel leaves it untouched.
     */
    private final BookDefinition.Theme theme;
    /**
     * Shown after "Theme: " in the bold title line.
     */
    private final String scopeLabel;
    private final Runnable onSave;
    private EditBox soundField;
    private EditBox bgField;
    /**
     * An empty string means render draws no status line; messageIsError picks red over green.
     */
    private String message = "";
    private boolean messageIsError;

    public ThemeEditorScreen(Screen parent, String projectName, BookDefinition.Theme theme,
                             String scopeLabel, Runnable onSave) {
        super(Component.literal("Theme"));
        this.parent = parent;
        this.projectName = projectName;
        this.theme = theme;
        this.scopeLabel = scopeLabel;
        this.onSave = onSave;
    }

    /**
     * The 300-pixel panel is centred horizontally: with width 854, px is 277 and the fill spans
     * 277 to 577.
     */
    private int panelX() {
        return width / 2 - 150;
    }

    /**
     * With height 480, py is 152 and the 180-pixel fill spans 152 to 332, sitting 2 pixels below
     * true centre.
     */
    private int panelY() {
        return height / 2 - 88;
    }

    @Override
    protected void init() {
        int px = panelX();
        int py = panelY();
        // Bei erneutem init() (z.B. Fenstergroesse) den getippten Inhalt
        // der bestehenden Felder uebernehmen.
        String prevSound = soundField != null ? soundField.getValue() : theme.pageSound == null ? "" : theme.pageSound;
        String prevBg = bgField != null ? bgField.getValue() : theme.background == null ? "" : theme.background;
        soundField = new EditBox(font, px + 12, py + 40, 200, 18, Component.literal(""));
        soundField.setMaxLength(128);
        soundField.setValue(prevSound);
        addRenderableWidget(soundField);

        addRenderableWidget(Button.builder(Component.literal("Test"), b -> testSound())
                .bounds(px + 216, py + 40, 72, 18).build());

        bgField = new EditBox(font, px + 12, py + 88, 200, 18, Component.literal(""));
        bgField.setMaxLength(160);
        bgField.setValue(prevBg);
        addRenderableWidget(bgField);

        addRenderableWidget(Button.builder(Component.literal("Check"), b -> checkBackground())
                .bounds(px + 216, py + 88, 72, 18).build());

        addRenderableWidget(Button.builder(Component.literal("Upload PNG…"), b -> pickBackground())
                .bounds(px + 12, py + 110, 140, 18).build());
        // Clear only empties the field; theme.background keeps its old value until Save.
        addRenderableWidget(Button.builder(Component.literal("Clear"), b -> {
            bgField.setValue("");
            setMessage("Background cleared (save to apply).", false);
        }).bounds(px + 156, py + 110, 56, 18).build());

        addRenderableWidget(Button.builder(Component.literal("Save"), b -> save())
                .bounds(px + 50, py + 148, 90, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> back())
                .bounds(px + 160, py + 148, 90, 20).build());
    }

    /**
     * Both values are trimmed and written even when empty, which the hints treat as vanilla page
     * turn and book texture; the image cache is invalidated so the new background is resolved
     * again, then onSave runs before returning to the parent.
     */
    private void save() {
        theme.pageSound = soundField.getValue().trim();
        theme.background = bgField.getValue().trim();
        BookImageStore.invalidate();
        onSave.run();
        back();
    }

    private void back() {
        minecraft.setScreen(parent);
    }

    // ---- Hintergrundbild ----

    private void checkBackground() {
        String value = bgField.getValue().trim();
        if (value.isEmpty()) {
            setMessage("No background set, the book texture will be used.", false);
            return;
        }
        // Invalidating first makes the lookup see a file uploaded or changed since the last
        // resolve instead of a cached result.
        BookImageStore.invalidate();
        BookImageStore.Entry entry = BookImageStore.resolve(value, projectName, null);
        if (entry == null) {
            setMessage("Not found. Upload the PNG or check the path.", true);
        } else {
            setMessage("Found: " + entry.width + "x" + entry.height + " px.", false);
        }
    }

    /**
     * Oeffnet den nativen Dateidialog von tinyfd (Teil von LWJGL) fuer eine PNG.
     *
     * <p>Der Dialog ist blockierend und laeuft daher in einem eigenen
     * Hintergrund-Thread; sein Ergebnis wird auf dem Render-Thread
     * weiterverarbeitet.</p>
     */
    private void pickBackground() {
        // Clears any old status so it does not linger while the dialog is open.
        setMessage("", false);
        Thread picker = new Thread(() -> {
            String chosen;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // One-entry filter list; flip() sets the limit so the native call reads exactly
                // that entry.
                PointerBuffer filters = stack.mallocPointer(1);
                filters.put(stack.UTF8("*.png"));
                filters.flip();
                chosen = TinyFileDialogs.tinyfd_openFileDialog(
                        "Choose a PNG as book background", null, filters, "PNG image", false);
            } catch (Throwable t) {
                // Throwable statt Exception: auch native Fehler sollen der UI
                // gemeldet werden, statt den Thread still zu beenden.
                Bookkit.LOGGER.error("[BookKit] File dialog failed", t);
                String msg = "Could not open file dialog: " + t.getMessage();
                // UI state is only touched on the render thread, so the error is posted through
                // execute.
                Minecraft.getInstance().execute(() -> setMessage(msg, true));
                return;
            }
            // A cancelled dialog ends the thread quietly, leaving the status empty.
            if (chosen == null || chosen.isBlank()) {
                return;
            }
            Minecraft.getInstance().execute(() -> handlePicked(chosen));
        }, "BookKit-BackgroundPicker");
        // Daemon so a dialog still open does not keep the JVM alive on exit.
        picker.setDaemon(true);
        picker.start();
    }

    /** Wird auf dem Render-Thread ausgefuehrt (siehe {@link #pickBackground()}). */
    private void handlePicked(String chosen) {
        Path source = Path.of(chosen);
        // The extension check ignores case, so "Pic.PNG" passes, but a directory named "x.png"
        // fails the regular-file test.
        if (!Files.isRegularFile(source) || !chosen.toLowerCase().endsWith(".png")) {
            setMessage("Not a .png file.", true);
            return;
        }
        byte[] bytes;
        try {
            long size = Files.size(source);
            // The limit is 1,048,576 bytes; a 1,572,864-byte file is rejected with "Got 1536 KB".
            if (size > MAX_PNG_FILE_SIZE) {
                setMessage("PNG too large (max 1MB). Got " + (size / 1024) + " KB.", true);
                return;
            }
            bytes = Files.readAllBytes(source);
        } catch (IOException e) {
            setMessage("Read error: " + e.getMessage(), true);
            return;
        }
        // Ziel-Pfad: ein schon eingetragener gueltiger Pfad hat Vorrang,
        // sonst einer aus dem Dateinamen.
        String existing = bgField.getValue().trim();
        // A typed path such as "background/Cover.png" matches and is used as
        // "background/cover.png"; one with spaces or a second dot fails and derivePath is used
        // instead.
        String path = existing.matches("[a-zA-Z0-9_/-]+\\.png")
                ? existing.toLowerCase() : derivePath(chosen);
        bgField.setValue(path);
        // The upload completes within this call; theme.background is only set when onImageSaved
        // reports success, which replaces the "Uploading…" set first.
        setMessage("Uploading…", false);
        ClientProjectActions.setBookImage(projectName, path, bytes);
    }

    /**
     * Leitet einen zulaessigen Ressourcen-Pfad unter {@code background/} aus
     * dem Dateinamen ab.
     */
    private static String derivePath(String filePath) {
        // Example: "C:\dir\My Pic.v2.PNG" becomes "My Pic.v2", then "my_pic_v2", then
        // "background/my_pic_v2.png"; a bare ".png" leaves nothing and gives
        // "background/background.png".
        String name = filePath.replace('\\', '/');
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            name = name.substring(0, dot);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = Character.toLowerCase(name.charAt(i));
            // Anything outside ASCII lower-case letters, digits, '_' and '-' becomes '_',
            // including non-ASCII letters.
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-') {
                sb.append(c);
            } else {
                sb.append('_');
            }
        }
        String base = sb.length() == 0 ? "background" : sb.toString();
        return "background/" + base + ".png";
    }

    /** Ruecksprung vom Upload: Pfad uebernehmen, wie ein direkt getippter. */
    public void onImageSaved(String path) {
        // Writes the theme and runs onSave at once, so an uploaded image takes effect without
        // pressing Save, while the sound field stays unsaved.
        bgField.setValue(path);
        theme.background = path;
        BookImageStore.invalidate();
        onSave.run();
        setMessage("Uploaded and applied: " + path, false);
    }

    // ---- Sound ----

    private void testSound() {
        String raw = soundField.getValue().trim();
        SoundEvent sound;
        // An empty id plays the vanilla page turn, matching the hint drawn under the field.
        if (raw.isEmpty()) {
            sound = SoundEvents.BOOK_PAGE_TURN;
            setMessage("Playing the default (vanilla page turn).", false);
        } else {
            // tryParse gives null for a malformed id, such as one with spaces or upper-case
            // letters.
            ResourceLocation id = ResourceLocation.tryParse(raw);
            if (id == null) {
                setMessage("Invalid sound id.", true);
                return;
            }
            sound = BuiltInRegistries.SOUND_EVENT.get(id);
            // An unknown id still gets an ad-hoc event built from it, so playback is attempted
            // anyway.
            if (sound == null) {
                // Nicht registrierte Id: trotzdem abspielen versuchen, aber
                // darauf hinweisen, dass Workspace-.ogg-Dateien erst im
                // exportierten Mod klingen.
                sound = SoundEvent.createVariableRangeEvent(id);
                setMessage("Not registered here. Workspace .ogg files only play in the exported mod.", false);
            } else {
                setMessage("Playing.", false);
            }
        }
        // Playback errors are caught and shown so a bad sound cannot break the screen.
        try {
            Minecraft.getInstance().getSoundManager()
                    .play(SimpleSoundInstance.forUI(sound, 1.0f));
        } catch (Exception e) {
            setMessage("Could not play: " + e.getMessage(), true);
        }
    }

    private void setMessage(String msg, boolean error) {
        this.message = msg;
        this.messageIsError = error;
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Draw order matters: background, then the panel fill, then widgets via super.render so
        // they sit on the fill, then the text labels.
        renderBackground(gfx, mouseX, mouseY, partialTick);
        int px = panelX();
        int py = panelY();
        gfx.fill(px, py, px + 300, py + 180, 0xE0202020);
        super.render(gfx, mouseX, mouseY, partialTick);
        gfx.drawCenteredString(font, Component.literal("Theme: " + scopeLabel).withStyle(ChatFormatting.BOLD),
                width / 2, py + 10, 0xFFFFFF);

        gfx.drawString(font, "Page turn sound (sound event id):", px + 12, py + 28, 0xFFE9D9B6, false);
        // Hinweis unter dem Sound-Feld
        gfx.drawString(font, Component.literal(
                "empty = vanilla page turn. Own .ogg: assets/sounds/<name>.ogg")
                .withStyle(ChatFormatting.DARK_GRAY), px + 12, py + 62, 0xFF9A9A9A, false);

        gfx.drawString(font, "Background image (replaces the book texture):", px + 12, py + 76, 0xFFE9D9B6, false);
        if (!message.isEmpty()) {
            // The status line sits at py+132, between the upload row ending at py+128 and the Save
            // row at py+148.
            gfx.drawString(font, message, px + 12, py + 132, messageIsError ? 0xFFFF6E6E : 0xFF6EE08A, false);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        back();
    }
}
