/*
 * Lists Patchouli books found in installed mods and imports one when its button is clicked. The
 * screen has two modes keyed on report: while it is null, a scrollable list of up to seven found
 * books and a Back button are shown; once an import has run, the list is replaced by the import
 * result and the button reads Done. found is filled by PatchouliImporter.scan, runImport stores
 * the importer's report and rebuilds, and render chooses what text to draw from the same two
 * fields.
 */
package com.evtator.bookkit.client.screen;

import com.evtator.bookkit.core.AuthorConfig;
import com.evtator.bookkit.imports.PatchouliImporter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Scans installed mods for Patchouli books and converts one on demand. */
public class ImportPatchouliScreen extends Screen {

    private final Screen parent;
    /**
     * Starts empty so init can tell a first opening from a later one.
     */
    private List<PatchouliImporter.FoundBook> found = new ArrayList<>();
    /**
     * Null until an import has run; once set, the screen stays in result mode.
     */
    private PatchouliImporter.Report report;
    private int scroll;

    public ImportPatchouliScreen(Screen parent) {
        super(Component.literal("Import Patchouli"));
        this.parent = parent;
    }

    private int panelX() { return this.width / 2 - 160; }
    /**
     * Centres the 230 px panel vertically but never places its top closer than 20 px to the screen
     * edge.
     */
    private int panelY() { return Math.max(20, this.height / 2 - 110); }

    @Override
    protected void init() {
        // init runs again when the window is resized, so the scan is skipped once books are found
        // or an import has finished; an empty scan result is retried on each init.
        if (found.isEmpty() && report == null) found = PatchouliImporter.scan();
        rebuild();
    }

    private void rebuild() {
        clearWidgets();
        int px = panelX(), py = panelY();
        if (report == null) {
            // Seven rows, 22 px apart starting 40 px down, fit above the footer button at py+200.
            int shown = Math.min(7, found.size() - scroll);
            for (int i = 0; i < shown; i++) {
                PatchouliImporter.FoundBook fb = found.get(scroll + i);
                addRenderableWidget(Button.builder(Component.literal(fb.label()), b -> runImport(fb))
                        .bounds(px + 10, py + 40 + i * 22, 300, 20).build());
            }
        }
        // The same footer button returns to the parent in both modes; only its label changes.
        addRenderableWidget(Button.builder(Component.literal(report == null ? "Back" : "Done"),
                b -> minecraft.setScreen(parent))
                .bounds(this.width / 2 - 50, py + 200, 100, 20).build());
    }

    private void runImport(PatchouliImporter.FoundBook fb) {
        // The report comes from the importer with the configured author; rebuild then drops the
        // book list because report is no longer null.
        report = PatchouliImporter.importBook(fb, AuthorConfig.getAuthor());
        rebuild();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (report == null && found.size() > 7) {
            // Wheel up lowers scroll, clamped so the last seven books fill the list: 10 books
            // allow scroll 0 to 3.
            scroll = Math.max(0, Math.min(found.size() - 7, scroll - (int) Math.signum(deltaY)));
            rebuild();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(gfx, mouseX, mouseY, partialTick);
        int px = panelX(), py = panelY();
        gfx.fill(px, py, px + 320, py + 230, 0xE0202020);
        super.render(gfx, mouseX, mouseY, partialTick);
        gfx.drawCenteredString(this.font,
                Component.literal("Import Patchouli Book").withStyle(ChatFormatting.BOLD),
                this.width / 2, py + 10, 0xFFFFFF);

        if (report == null) {
            if (found.isEmpty()) {
                gfx.drawCenteredString(this.font,
                        Component.literal("No Patchouli books found in installed mods."),
                        this.width / 2, py + 80, 0xFFA0A0A0);
            } else {
                gfx.drawCenteredString(this.font,
                        Component.literal("Found " + found.size() + " book(s). Click to import."),
                        this.width / 2, py + 26, 0xFFA0A0A0);
                // labels are drawn by the buttons
            }
        } else {
            // An error in the report replaces the summary and warnings entirely.
            if (report.error != null) {
                gfx.drawCenteredString(this.font, Component.literal("Import failed: " + report.error)
                        .withStyle(ChatFormatting.RED), this.width / 2, py + 60, 0xFFFFFFFF);
            } else {
                gfx.drawCenteredString(this.font, Component.literal(
                        "Imported into workspace '" + report.workspace + "'").withStyle(ChatFormatting.GREEN),
                        this.width / 2, py + 40, 0xFFFFFFFF);
                gfx.drawCenteredString(this.font, Component.literal(
                        report.chapters + " chapters, " + report.pages + " pages, "
                                + report.warnings.size() + " warning(s)"),
                        this.width / 2, py + 56, 0xFFDDDDDD);
                int y = py + 76;
                int shown = 0;
                for (String w : report.warnings) {
                    // At most eight warnings are listed; with 12 warnings the ninth line reads
                    // "…and 4 more (see log)".
                    if (shown >= 8) {
                        gfx.drawString(this.font, Component.literal(
                                "…and " + (report.warnings.size() - shown) + " more (see log)")
                                .withStyle(ChatFormatting.DARK_GRAY), px + 10, y, 0xFF808080, false);
                        break;
                    }
                    // Warnings longer than 52 characters are cut to 52 and given an ellipsis so
                    // they stay within the 320 px panel.
                    String s = w.length() > 52 ? w.substring(0, 52) + "…" : w;
                    gfx.drawString(this.font, Component.literal("⚠ " + s)
                            .withStyle(ChatFormatting.YELLOW), px + 10, y, 0xFFFFFF55, false);
                    y += 11;
                    shown++;
                }
                // With no warnings the loop draws nothing and this line fills the space instead.
                if (report.warnings.isEmpty()) {
                    gfx.drawCenteredString(this.font, Component.literal("No warnings ✓")
                            .withStyle(ChatFormatting.GREEN), this.width / 2, py + 80, 0xFF55FF55);
                }
            }
        }
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() { minecraft.setScreen(parent); }
}
