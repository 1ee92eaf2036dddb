/*
 * Edits one book's item settings: the display name, the glow flag, the item texture and a shaped
 * 3x3 recipe kept in book.craftingGrid. The name and glow live in the edit box and the glow field
 * and reach the book only through apply, which both Save and onClose run before the parent
 * editor's save. The grid, by contrast, is changed directly on the book by clickSlot and "Clear
 * grid". rebuild recreates every widget but reuses the two edit boxes, so typed text survives a
 * rebuild. The texture picker opens a native file dialog on a daemon thread and hands the chosen
 * path back to the client thread, where handlePicked checks and uploads it.
 */
package com.evtator.bookkit.client.screen;

import com.evtator.bookkit.Bookkit;
import com.evtator.bookkit.book.BookDefinition;
import com.evtator.bookkit.client.ClientProjectActions;
import com.evtator.bookkit.content.GuideDefinition;
import com.evtator.bookkit.core.WorkspaceManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Per-book editor: the book item's name, glow, icon texture, and its crafting
 * recipe. The recipe is set on a 3x3 grid — click a slot to place the item id
 * currently typed into the edit box.
 *
 * Save and Back apply the values to the BookDefinition and call the parent
 * editor's save(); Back also closes this screen.
 */
public class BookItemEditorScreen extends BookKitBaseScreen {

    /**
     * Compared with the file size on disk before reading: 1 MiB, or 1,048,576 bytes.
     */
    private static final long MAX_PNG_FILE_SIZE = 1L * 1024 * 1024;

    private final BookEditorScreen editorParent;
    private final String projectName;
    private final BookDefinition book;
    /**
     * Derived from the book id; it names the texture file and appears in the labels and in the
     * dialog title.
     */
    private final String itemId;

    private EditBox nameField;
    private EditBox recipeField;
    /**
     * Working copy of book.itemGlow; the button toggles it, and only apply writes it back.
     */
    private boolean glow;

    /**
     * Status line drawn above the footer, in red when messageIsError is set and in green
     * otherwise.
     */
    private String message;
    private boolean messageIsError;

    public BookItemEditorScreen(BookEditorScreen parent, String projectName, BookDefinition book) {
        super(Component.literal("Book Item — " + book.id), parent);
        this.editorParent = parent;
        this.projectName = projectName;
        this.book = book;
        this.itemId = GuideDefinition.itemIdFor(book.id);
        this.glow = book.itemGlow;
        this.panelW = 300;
        this.panelH = 304;
    }

    @Override
    protected void init() {
        super.init();
        int fieldX = panelX + 70;
        int fieldW = panelW - 70 - 12;

        nameField = new EditBox(font, fieldX, panelY + 40, fieldW, 18, Component.literal(""));
        nameField.setMaxLength(96);
        nameField.setValue(book.resolvedItemName());

        // Ensure grid is sized and present.
        ensureGrid();

        // Placed beside the grid and at the same height as gridY.
        recipeField = new EditBox(font, panelX + 86, panelY + 152, panelW - 98, 18, Component.literal(""));
        recipeField.setMaxLength(128);

        rebuild();
    }

    /**
     * Creates the list if it is null and pads it with "" up to nine entries, so set and get for
     * slots 0 to 8 stay in range; a longer list is left untouched.
     */
    private void ensureGrid() {
        if (book.craftingGrid == null) book.craftingGrid = new ArrayList<>();
        while (book.craftingGrid.size() < 9) book.craftingGrid.add("");
    }

    private int gridX() { return panelX + 12; }
    private int gridY() { return panelY + 152; }

    private void rebuild() {
        // clearWidgets drops everything, so the two edit boxes are added back as the same objects
        // and keep their text.
        clearWidgets();
        if (nameField != null) addRenderableWidget(nameField);
        if (recipeField != null) addRenderableWidget(recipeField);

        // 3x3 grid buttons.
        for (int i = 0; i < 9; i++) {
            final int slot = i;
            // Slot i sits at column i%3 and row i/3, 22px apart on 20px buttons, so slot 5 lands
            // at column 2, row 1, offset (44, 22).
            addRenderableWidget(Button.builder(Component.literal(""), b -> clickSlot(slot))
                    .bounds(gridX() + (i % 3) * 22, gridY() + (i / 3) * 22, 20, 20).build());
        }
        // Clears the book's grid in place; nothing is written to disk until Save or Back runs the
        // parent's save.
        addRenderableWidget(Button.builder(Component.literal("Clear grid"), b -> {
            ensureGrid();
            Collections.fill(book.craftingGrid, "");
            setMessage("Grid cleared (save to apply).", false);
        }).bounds(panelX + 86, panelY + 176, 80, 18).build());

        // Glow + texture row.
        int x = panelX + 12;
        // Rebuilds so the label shows the new state.
        addRenderableWidget(Button.builder(Component.literal("Glow: " + (glow ? "On" : "Off")), b -> {
            glow = !glow;
            rebuild();
        }).bounds(x, panelY + 66, 120, 20).build());

        // Checked on every rebuild, so the label depends on whether the file exists on disk at
        // that moment.
        boolean hasTexture = textureExists();
        addRenderableWidget(Button.builder(
                Component.literal(hasTexture ? "Change texture..." : "Choose texture..."),
                b -> pickTexture())
                .bounds(x, panelY + 92, 170, 20).build());

        // Footer.
        int fy = panelY + panelH - 28;
        int cx = width / 2;
        // Applies the fields, saves and refreshes the parent, and leaves this screen open.
        addRenderableWidget(Button.builder(Component.literal("Save"), b -> {
            apply();
            editorParent.save();
            editorParent.refresh();
            setMessage("Saved.", false);
        }).bounds(cx - 105, fy, 70, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Back"), b -> onClose())
                .bounds(cx - 30, fy, 70, 20).build());
    }

    private boolean textureExists() {
        // Resolves to <workspace>/assets/textures/item/<itemId>.png, the same path shown to the
        // user in renderPanelContents.
        Path tex = WorkspaceManager.getWorkspacePath(projectName).resolve("assets").resolve("textures")
                .resolve("item").resolve(itemId + ".png");
        return Files.isRegularFile(tex);
    }

    private void clickSlot(int slot) {
        ensureGrid();
        // Input is trimmed and lower-cased, and a bare name gets the "minecraft:" prefix, so
        // "Diamond" becomes "minecraft:diamond". An empty input clears the slot, and an
        // unparseable or unregistered id leaves the slot unchanged and shows an error.
        String typed = recipeField == null ? "" : recipeField.getValue().trim().toLowerCase();
        if (typed.isEmpty()) {
            book.craftingGrid.set(slot, "");
            return;
        }
        if (!typed.contains(":")) typed = "minecraft:" + typed;
        var rl = ResourceLocation.tryParse(typed);
        if (rl == null || !BuiltInRegistries.ITEM.containsKey(rl)) {
            setMessage("Unknown item: " + typed, true);
            return;
        }
        book.craftingGrid.set(slot, typed);
        setMessage("", false);
    }

    private void apply() {
        String name = nameField.getValue().trim();
        // Stores an empty name when the field is blank or equals the book title; otherwise it
        // stores the typed name.
        book.itemName = (name.isBlank() || name.equals(book.title)) ? "" : name;
        book.itemGlow = glow;
        // Grid is mutated in place via clickSlot/clear.
    }

    /** Back and Esc alike apply the fields and save the book before returning to its editor. */
    @Override
    public void onClose() {
        apply();
        editorParent.save();
        super.onClose();
    }

    private void pickTexture() {
        // The dialog call blocks, so it runs on its own daemon thread, which keeps the render loop
        // going and does not hold up JVM exit; every screen update is posted back through
        // Minecraft.execute.
        Thread picker = new Thread(() -> {
            String chosen = null;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // A one-entry "*.png" filter allocated on the LWJGL stack and freed when the try
                // block ends; flip rewinds the buffer so the dialog reads that single entry.
                PointerBuffer filter = stack.mallocPointer(1);
                filter.put(stack.UTF8("*.png"));
                filter.flip();
                chosen = TinyFileDialogs.tinyfd_openFileDialog(
                        "Choose a PNG for the book item (" + itemId + ")",
                        null, filter, "PNG image", false);
            } catch (Throwable t) {
                Bookkit.LOGGER.error("[BookKit] File dialog failed", t);
                String err = "Could not open file dialog: " + t.getMessage();
                Minecraft.getInstance().execute(() -> setMessage(err, true));
                return;
            }
            // A cancelled dialog returns null, and nothing changes.
            if (chosen == null || chosen.isBlank()) return;
            String path = chosen;
            Minecraft.getInstance().execute(() -> handlePicked(path));
        }, "BookKit-TexturePicker");
        picker.setDaemon(true);
        picker.start();
    }

    /**
     * Checks run in order: the file exists, its name ends in .png in any case, its size is within
     * the limit, and then it is read. The first check that fails sets an error and stops. The
     * bytes are sent unaltered under itemId, and rebuild refreshes the texture button's label.
     */
    private void handlePicked(String file) {
        Path source = Path.of(file);
        if (!Files.isRegularFile(source)) { setMessage("File not found.", true); return; }
        if (!file.toLowerCase().endsWith(".png")) { setMessage("Not a .png file.", true); return; }
        byte[] bytes;
        try {
            long size = Files.size(source);
            if (size > MAX_PNG_FILE_SIZE) {
                // A file of 1,572,864 bytes, for example, reports "Got 1536 KB."
                setMessage("PNG too large (max 1MB). Got " + (size / 1024) + " KB.", true);
                return;
            }
            bytes = Files.readAllBytes(source);
        } catch (IOException e) {
            setMessage("Read error: " + e.getMessage(), true);
            return;
        }
        ClientProjectActions.setGuideTexture(projectName, itemId, bytes);
        setMessage("Uploaded texture.", false);
        rebuild();
    }

    private boolean isGridEmpty() {
        ensureGrid();
        // Null and blank entries both count as empty.
        for (String s : book.craftingGrid) if (s != null && !s.isBlank()) return false;
        return true;
    }

    /**
     * When the text is wider than the panel minus its 24px margins, characters are dropped from
     * the end until the prefix plus "..." fits; at worst only "..." is left.
     */
    private String trimText(String text) {
        int max = panelW - 24;
        if (font.width(text) <= max) return text;
        int len = text.length();
        while (len > 0 && font.width(text.substring(0, len) + "...") > max) len--;
        return text.substring(0, Math.max(0, len)) + "...";
    }

    private void setMessage(String message, boolean isError) {
        this.message = message;
        this.messageIsError = isError;
    }

    @Override
    protected void renderPanelContents(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        int x = panelX + 12;

        gfx.drawString(font, "Name:", x, panelY + 44, 0xFFFFFF, false);
        gfx.drawString(font, "Item id: " + itemId, x, panelY + 118, 0xFFA0A0A0, false);
        gfx.drawString(font, "Texture file: assets/textures/item/" + itemId + ".png",
                x, panelY + 128, 0xFFA0A0A0, false);

        gfx.drawString(font, "Crafting recipe (shaped):", x, panelY + 140, 0xFFFFFF, false);

        // Grid preview — render the items of filled slots on top of the buttons.
        ensureGrid();
        // Only ids that parse and are registered get drawn, 2px inside their 20px button; all
        // others are skipped without a message.
        for (int i = 0; i < 9; i++) {
            String id = book.craftingGrid.get(i);
            if (id == null || id.isBlank()) continue;
            var rl = ResourceLocation.tryParse(id);
            if (rl == null || !BuiltInRegistries.ITEM.containsKey(rl)) continue;
            gfx.renderItem(new ItemStack(BuiltInRegistries.ITEM.get(rl)),
                    gridX() + (i % 3) * 22 + 2, gridY() + (i / 3) * 22 + 2);
        }

        // Usage hints for the grid.
        gfx.drawString(font, "Type an item id, click a slot to place it.",
                panelX + 86, panelY + 200, 0xFFA0A0A0, false);
        gfx.drawString(font, "Empty field + click clears a slot.",
                panelX + 86, panelY + 210, 0xFFA0A0A0, false);

        // The shapeless list is shown only while every slot of the shaped grid is empty.
        if (isGridEmpty() && book.crafting != null && !book.crafting.isBlank()) {
            gfx.drawString(font, trimText("Shapeless list active: " + book.crafting),
                    x, panelY + 226, 0xFFE9D9B6, false);
        }

        if (message != null) {
            gfx.drawString(font, message, x, panelY + panelH - 44,
                    messageIsError ? 0xFFFF6E6E : 0xFF6EE08A, false);
        }
    }
}
