/*
 * Edits the per-locale translations of a book's text entries, one JSON file per locale in the
 * project's lang directory. The constructor picks the namespace, which is the project's modId or
 * else its name, collects the entries through BookLang.entries and starts at the game's current
 * locale. The values map, from entry key to typed text, is shared by load, the per-field
 * responders and save. build recreates every widget for the current five-row window, and Load and
 * scrolling call it again. save writes only non-blank values, sorted by key, as pretty-printed
 * JSON.
 */
package com.evtator.bookkit.client.screen;

import com.evtator.bookkit.Bookkit;
import com.evtator.bookkit.book.BookDefinition;
import com.evtator.bookkit.client.BookLang;
import com.evtator.bookkit.core.ProjectInfo;
import com.evtator.bookkit.core.WorkspaceManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * Uebersetzungen fuer ein Buch - bearbeitet die {@code bookkit/lang/<locale>.json}
 * des Projekts.
 *
 * <p>Locale eingeben, "Load" holt deren {@code .json} in die Felder, "Save" legt
 * die Datei an oder ueberschreibt sie. Default ist das Locale des Spiels. Die
 * Liste laeuft seitenweise (5 Eintraege je Seite).</p>
 */
public class TranslationsScreen extends BookKitBaseScreen {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final int ROWS_VISIBLE = 5;
    /**
     * Each 34-pixel row holds the label at +2 and the 18-pixel field at +12.
     */
    private static final int ROW_STEP = 34;

    private final String projectName;
    private final String namespace;
    private final List<BookLang.Entry> entries;
    /**
     * Holds edits for all entries, not only the visible rows, so scrolling away and back keeps
     * them.
     */
    private final Map<String, String> values = new HashMap<>();

    /**
     * Kept trimmed and lower-case by the field responder, so "DE_DE " is stored as "de_de".
     */
    private String locale;
    private EditBox localeField;
    /**
     * Index of the first visible entry.
     */
    private int scroll;
    private String status = "";
    private boolean statusError;

    public TranslationsScreen(BookKitBaseScreen parent, String projectName, BookDefinition book) {
        super(Component.literal("Translations: " + book.id), parent);
        this.projectName = projectName;
        ProjectInfo info = WorkspaceManager.loadProject(projectName);
        // A missing project or blank modId falls back to the project name.
        this.namespace = info != null && info.modId != null && !info.modId.isBlank() ? info.modId : projectName;
        this.entries = BookLang.entries(book, namespace);
        // Default: das Locale des Spiels
        this.locale = BookLang.currentLocale();

        this.panelW = 400;
        this.panelH = 296;
    }

    @Override
    protected void init() {
        super.init();
        // Only the first open loads, silently so it shows no "Loaded" status; a later init, such as
        // a resize, keeps the values typed and not yet saved.
        if (localeField == null) load(true);
        build();
    }

    private void build() {
        // Dropping all widgets first keeps rebuilt fields and their responders from piling up.
        clearWidgets();
        int innerLeft = panelX + 12;
        int innerRight = panelX + panelW - 12;

        // Sprache + Laden
        localeField = new EditBox(font, innerLeft + 44, panelY + 22, 90, 18, Component.literal(""));
        localeField.setMaxLength(20);
        localeField.setValue(locale);
        localeField.setResponder(v -> locale = v.trim().toLowerCase(Locale.ROOT));
        addRenderableWidget(localeField);
        addRenderableWidget(Button.builder(Component.literal("Load"), b -> {
            if (!validLocale()) {
                return;
            }
            // Load clears values, so unsaved edits for the current locale are discarded.
            scroll = 0;
            load(false);
            build();
        }).bounds(innerLeft + 138, panelY + 22, 50, 18).build());

        // Seitenweise Eintraege
        int total = entries.size();
        // Clamps the window; with 12 entries and scroll 9, scroll becomes 7 and rows 7 to 11 are
        // shown.
        if (scroll > Math.max(0, total - ROWS_VISIBLE)) {
            scroll = Math.max(0, total - ROWS_VISIBLE);
        }
        // With fewer than five entries, such as 3, only 3 fields are built, and with none the loop
        // does not run.
        int visible = Math.min(ROWS_VISIBLE, total - scroll);
        int top = panelY + 62;
        for (int i = 0; i < visible; i++) {
            BookLang.Entry e = entries.get(scroll + i);
            EditBox field = new EditBox(font, innerLeft, top + i * ROW_STEP + 12, innerRight - innerLeft, 18,
                    Component.literal(""));
            field.setMaxLength(4096);
            field.setValue(values.getOrDefault(e.key(), ""));
            // Each responder captures its own entry's key, so typing in a row writes only that
            // row's value.
            field.setResponder(v -> values.put(e.key(), v));
            addRenderableWidget(field);
        }

        // Fuss
        int footY = panelY + panelH - 26;
        int cx = width / 2;
        addRenderableWidget(Button.builder(Component.literal("Save"), b -> save()).bounds(cx - 90, footY, 86, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Back"), b -> onClose()).bounds(cx + 4, footY, 86, 20).build());
    }

    private boolean validLocale() {
        // Accepts 2 to 20 lower-case letters, digits or underscores: "de_de" passes and "de-de"
        // fails.
        if (locale == null || !locale.matches("[a-z0-9_]{2,20}")) {
            status = "Invalid locale code (e.g. de_de, fr_fr).";
            statusError = true;
            return false;
        }
        return true;
    }

    private Path langFile() {
        // For locale "fr_fr" this is fr_fr.json inside the project's lang directory.
        return BookLang.langDir(projectName).resolve(locale + ".json");
    }

    /** Laedt die {@code .json} des Locales in die Felder; fehlende bleiben leer. */
    private void load(boolean silent) {
        // Cleared first so values from the previous locale never carry over, even when the locale
        // is blank.
        values.clear();
        if (locale == null || locale.isBlank()) {
            return;
        }
        Map<String, String> loaded = BookLang.loadLangFile(langFile());
        values.putAll(loaded);
        if (!silent) {
            status = "Loaded " + loaded.size() + " translation(s) for '" + locale + "'.";
            statusError = false;
        }
    }

    /** Schreibt die ausgefuellten Felder in die {@code .json} des Locales. */
    private void save() {
        if (!validLocale()) {
            return;
        }
        try {
            // Leere Felder nicht speichern - sie fallen auf den Originaltext
            // zurueck.
            Map<String, String> out = new TreeMap<>();
            // Blank values are dropped: from {a: "Hallo", b: "  "} only a is written, and the
            // TreeMap keeps the key order stable between saves.
            for (Map.Entry<String, String> e : values.entrySet()) {
                if (e.getValue() != null && !e.getValue().isBlank()) {
                    out.put(e.getKey(), e.getValue());
                }
            }
            Path file = langFile();
            // Creates the lang directory so the first save for a project succeeds.
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(out));
            status = "Saved " + out.size() + " translation(s) to bookkit/lang/" + locale + ".json";
            statusError = false;
        } catch (Exception e) {
            Bookkit.LOGGER.error("[BookKit] Failed to save translations", e);
            status = "Save failed: " + e.getMessage();
            statusError = true;
        }
    }

    @Override
    protected void renderPanelContents(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        int innerLeft = panelX + 12;
        int innerRight = panelX + panelW - 12;

        gfx.drawString(font, "Locale:", innerLeft, panelY + 27, 0xFFFFFF, false);
        gfx.drawString(font, "Empty fields fall back to the original text.", innerLeft, panelY + 46, 0xFFA0A0A0, false);

        // Beschriftung je Eintrag mit Vorschau des Originaltexts, jeweils
        // ueber seinem Feld
        int total = entries.size();
        // Mirrors the row computation in build and relies on scroll already being clamped there.
        int visible = Math.min(ROWS_VISIBLE, total - scroll);
        int top = panelY + 62;
        for (int i = 0; i < visible; i++) {
            BookLang.Entry e = entries.get(scroll + i);
            String label = e.label() + ": " + snippet(e.base());
            gfx.drawString(font, trimTo(label, innerRight - innerLeft), innerLeft, top + i * ROW_STEP + 2, 0xFFFFFF, false);
        }

        if (total > ROWS_VISIBLE) {
            // With scroll 7 and 12 entries this shows "8 - 12 / 12".
            gfx.drawCenteredString(font, Component.literal((scroll + 1) + " - " + Math.min(scroll + ROWS_VISIBLE, total) + " / " + total),
                    panelX + panelW / 2, panelY + panelH - 44, 0xFFA0A0A0);
        }
        if (!status.isEmpty()) {
            gfx.drawString(font, trimTo(status, innerRight - innerLeft), innerLeft, panelY + panelH - 56,
                    statusError ? 0xFFFF6E6E : 0xFF6EE08A, false);
        }
    }

    /** Originaltext als einzeilige Vorschau. */
    private String snippet(String s) {
        if (s == null) {
            return "";
        }
        // Zeilenumbrueche werden zu Leerzeichen.
        return s.replace('\n', ' ').strip();
    }

    private String trimTo(String s, int width) {
        if (font.width(s) <= width) {
            return s;
        }
        int end = s.length();
        // Drops characters from the end until the text plus "..." fits; if nothing fits, only
        // "..." is returned.
        while (end > 0 && font.width(s.substring(0, end) + "...") > width) {
            end--;
        }
        return s.substring(0, Math.max(0, end)) + "...";
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int total = entries.size();
        if (total > ROWS_VISIBLE) {
            // signum makes every wheel event move exactly one entry; scrolling up lowers scroll,
            // clamped to 0 through total minus 5.
            int next = Math.max(0, Math.min(total - ROWS_VISIBLE, scroll - (int) Math.signum(scrollY)));
            if (next != scroll) {
                scroll = next;
                build();
                return true;
            }
        }
        // Reached when the list fits on one page or the window is already at an end.
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
}
