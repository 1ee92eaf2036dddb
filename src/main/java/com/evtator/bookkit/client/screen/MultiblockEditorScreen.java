/*
 * Edits a multiblock as a list of Y layers, each a char grid indexed [z][x], together with an
 * insertion-ordered map from key character to block id. The model loads from the block's
 * structured pattern and key, or else from an inline "pattern;key" string in its value. Every
 * structural change calls rebuild, which first copies edit-box text into the key and then
 * recreates all widgets from the model. Painting and edits set previewDirty, so the preview is
 * re-parsed only when something changed. Save writes rows and non-blank key entries back into the
 * block and returns to the parent; Cancel and Escape leave the block untouched.
 */
package com.evtator.bookkit.client.screen;

import com.evtator.bookkit.book.BookDefinition;
import com.evtator.bookkit.book.BookMultiblock;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Visual multiblock designer: one X(width) × Z(depth) slice per Y layer,
 * a block palette bound to {@code key} entries, and a live 3D preview.
 * Edits a working model and writes it back to {@link BookDefinition.Block#multiblock}
 * on save.
 */
public class MultiblockEditorScreen extends Screen {

    /**
     * Caps width, depth and layer count alike; resize, addLayer and both loaders clamp against it.
     */
    private static final int MAX_DIM = 9;
    /**
     * Pixel pitch of a grid cell; each cell is filled CELL-1 wide, which leaves a 1px gap between
     * cells.
     */
    private static final int CELL = 18;
    /**
     * Source of new key characters for addKey and index into KEY_COLORS; its length (26) limits
     * how many keys can exist.
     */
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * Colors cycle modulo 10 by letter index: 'A' is index 0, and 'K' (index 10) wraps to 0 and
     * gets the same blue.
     */
    private static final int[] KEY_COLORS = {
            0xFF5B8DEF, 0xFFE0703A, 0xFF4CAF6E, 0xFFB05BEF, 0xFFEFC75B,
            0xFF44B8C7, 0xFFD95B7F, 0xFF8A9B4C, 0xFF7B6AE0, 0xFFCC8452
    };

    private final PageEditorScreen parent;
    private final BookDefinition.Block block;

    /**
     * Both start at 3 and loading only grows them with Math.max, so a loaded structure narrower or
     * shallower than 3 is padded with blanks to 3.
     */
    private int sx = 3, sz = 3; // current dims; sy = layers.size()
    /**
     * Every layer must be exactly sz rows of sx chars; resize rebuilds all of them whenever the
     * dimensions change, and ' ' marks an empty cell.
     */
    private final List<char[][]> layers = new ArrayList<>(); // [y][z][x]
    /**
     * Iteration order sets the palette row order and picks the default brush, which is the first
     * key.
     */
    private final LinkedHashMap<Character, String> key = new LinkedHashMap<>();
    /**
     * Recreated on every rebuild; render and captureKeyFields read the live text from these boxes.
     */
    private final Map<Character, EditBox> keyFields = new LinkedHashMap<>();
    private int curLayer;
    /**
     * ' ' selects the eraser; any other value is a key character that is painted into cells.
     */
    private char brush;

    private BookMultiblock.Parsed preview;
    /**
     * Starts true so the first render parses the model.
     */
    private boolean previewDirty = true;

    public MultiblockEditorScreen(PageEditorScreen parent, BookDefinition.Block block) {
        super(Component.literal("Edit Multiblock"));
        this.parent = parent;
        this.block = block;
        loadFromBlock();
    }

    private void loadFromBlock() {
        // Structured data takes precedence; the inline string is read only when there is no
        // non-empty pattern.
        if (block.multiblock != null && block.multiblock.pattern != null && !block.multiblock.pattern.isEmpty()) {
            for (Map.Entry<String, String> e : block.multiblock.key.entrySet()) {
                // Only the first character of each key string is kept, so "AB" maps to 'A'; empty
                // keys are skipped, and a later key with the same first character overwrites an
                // earlier one.
                if (!e.getKey().isEmpty()) {
                    key.put(e.getKey().charAt(0), e.getValue());
                }
            }
            for (List<String> rows : block.multiblock.pattern) {
                // First pass finds the largest row count and row length across all layers; both
                // are clamped to MAX_DIM only afterwards.
                sz = Math.max(sz, rows.size());
                for (String row : rows) {
                    sx = Math.max(sx, row.length());
                }
            }
            sx = Math.min(sx, MAX_DIM);
            sz = Math.min(sz, MAX_DIM);
            for (List<String> rows : block.multiblock.pattern) {
                char[][] layer = emptyLayer();
                for (int z = 0; z < Math.min(rows.size(), sz); z++) {
                    String row = rows.get(z);
                    for (int x = 0; x < Math.min(row.length(), sx); x++) {
                        char c = row.charAt(x);
                        // Characters with no key entry become blanks, so unknown pattern symbols
                        // are dropped rather than kept unmapped.
                        layer[z][x] = key.containsKey(c) ? c : ' ';
                    }
                }
                layers.add(layer);
            }
        } else if (block.value != null && block.value.contains(";")) {
            importInline(block.value);
        }
        while (layers.size() > MAX_DIM) layers.remove(layers.size() - 1);
        if (layers.isEmpty()) {
            layers.add(emptyLayer());
        }
        // Guarantees at least one key so that the brush and the palette are never empty on open.
        if (key.isEmpty()) {
            key.put('A', "minecraft:stone");
        }
        brush = key.keySet().iterator().next();
    }

    /**
     * Parses "rows|rows/…;C=id,…": layers are separated by '/', rows by '|', and after the last
     * ';' come key tokens. For example, "AB|A/B;A=minecraft:stone B=minecraft:dirt" gives two
     * layers at the minimum 3×3 size, with layer one holding "AB " and "A  ".
     */
    private void importInline(String value) {
        int sep = value.lastIndexOf(';');
        String patternPart = value.substring(0, sep);
        String keyPart = value.substring(sep + 1);
        // Tokens are split on commas or whitespace, so "A = minecraft:stone" breaks into "A", "=",
        // "minecraft:stone", and none of these yields an entry.
        for (String token : keyPart.split("[,\\s]+")) {
            String t = token.trim();
            int eq = t.indexOf('=');
            // Needs at least one character before '='; only the first character becomes the key,
            // so "AB=x" maps 'A'.
            if (eq > 0) {
                key.put(t.charAt(0), t.substring(eq + 1).trim());
            }
        }
        String[] layerStrs = patternPart.split("/");
        for (String ls : layerStrs) {
            String[] rows = ls.split("\\|");
            // Unlike loadFromBlock, each layer is clamped before taking the maximum; the result is
            // the same.
            sz = Math.max(sz, Math.min(rows.length, MAX_DIM));
            for (String r : rows) {
                sx = Math.max(sx, Math.min(r.length(), MAX_DIM));
            }
        }
        for (String ls : layerStrs) {
            String[] rows = ls.split("\\|");
            char[][] layer = emptyLayer();
            for (int z = 0; z < Math.min(rows.length, sz); z++) {
                for (int x = 0; x < Math.min(rows[z].length(), sx); x++) {
                    char c = rows[z].charAt(x);
                    layer[z][x] = key.containsKey(c) ? c : ' ';
                }
            }
            layers.add(layer);
        }
    }

    /**
     * Allocates using the current sx and sz, so callers must set the new dimensions first; resize
     * depends on this.
     */
    private char[][] emptyLayer() {
        char[][] l = new char[sz][sx];
        for (int z = 0; z < sz; z++) {
            for (int x = 0; x < sx; x++) {
                l[z][x] = ' ';
            }
        }
        return l;
    }

    // ---- Layout ----

    private int gridX() {
        // Grid, palette and preview are laid out as fixed offsets from the screen centre, so the
        // layout shifts whenever init runs again after a window resize.
        return width / 2 - 230;
    }

    private int gridY() {
        return 86;
    }

    private int paletteX() {
        return width / 2 - 20;
    }

    private int previewX() {
        return width / 2 + 160;
    }

    @Override
    protected void init() {
        // The screen calls init on open and on window resize, so all widgets always come from the
        // model through rebuild.
        rebuild();
    }

    private void rebuild() {
        // Runs before clearWidgets so that the text in the boxes about to be discarded is kept in
        // the key.
        captureKeyFields();
        clearWidgets();
        keyFields.clear();

        int gx = gridX();
        int ty = 34;

        // Width / depth size controls (positioned above grid).
        addRenderableWidget(Button.builder(Component.literal("W-"), b -> resize(-1, 0))
                .bounds(gx, ty, 26, 18).build());
        addRenderableWidget(Button.builder(Component.literal("W+"), b -> resize(1, 0))
                .bounds(gx + 28, ty, 26, 18).build());
        addRenderableWidget(Button.builder(Component.literal("D-"), b -> resize(0, -1))
                .bounds(gx + 60, ty, 26, 18).build());
        addRenderableWidget(Button.builder(Component.literal("D+"), b -> resize(0, 1))
                .bounds(gx + 88, ty, 26, 18).build());

        // Layer controls (above grid, below size controls).
        addRenderableWidget(Button.builder(Component.literal("◀"), b -> switchLayer(-1))
                .bounds(gx, ty + 22, 20, 18).build());
        addRenderableWidget(Button.builder(Component.literal("▶"), b -> switchLayer(1))
                .bounds(gx + 66, ty + 22, 20, 18).build());
        addRenderableWidget(Button.builder(Component.literal("+ Layer"), b -> addLayer())
                .bounds(gx + 90, ty + 22, 56, 18).build());
        Button rm = Button.builder(Component.literal("- Layer"), b -> removeLayer())
                .bounds(gx + 148, ty + 22, 56, 18).build();
        // Disabled at one layer, matching the guard in removeLayer.
        rm.active = layers.size() > 1;
        addRenderableWidget(rm);

        // Palette list.
        int px = paletteX();
        int py = 56;
        int i = 0;
        for (Map.Entry<Character, String> e : key.entrySet()) {
            char c = e.getKey();
            // Rows are 22px apart starting at 56; render draws the color swatch and the ✓/✗ mark
            // with the same formula, so both must change together.
            int rowY = py + i * 22;

            Button sel = Button.builder(Component.literal(String.valueOf(c)),
                            b -> {
                                brush = c;
                                // Rebuild is needed so the active flags of the selection buttons
                                // and the Eraser button reflect the new brush.
                                rebuild();
                            })
                    .bounds(px, rowY, 20, 18).build();
            // The selected key's button is disabled, which serves as the selection marker.
            sel.active = brush != c;
            addRenderableWidget(sel);

            EditBox id = new EditBox(font, px + 24, rowY, 118, 18, Component.literal(""));
            id.setMaxLength(128);
            id.setValue(e.getValue());
            // Keeps the key in step with every keystroke and invalidates the preview, so the 3D
            // view follows typing.
            id.setResponder(v -> {
                key.put(c, v.trim());
                previewDirty = true;
            });
            addRenderableWidget(id);
            keyFields.put(c, id);

            addRenderableWidget(Button.builder(Component.literal("✕"), b -> removeKey(c))
                    .bounds(px + 146, rowY, 18, 18).build());
            i++;
        }

        Button add = Button.builder(Component.literal("+ Add block"), b -> addKey())
                .bounds(px, py + i * 22, 100, 18).build();
        // Disabled once all 26 letters are in use; addKey would find no free letter anyway.
        add.active = key.size() < LETTERS.length();
        addRenderableWidget(add);

        Button eraser = Button.builder(Component.literal("Eraser"), b -> {
                    brush = ' ';
                    rebuild();
                })
                .bounds(px + 104, py + i * 22, 60, 18).build();
        eraser.active = brush != ' ';
        addRenderableWidget(eraser);

        // Footer.
        int footerY = height - 32;
        addRenderableWidget(Button.builder(Component.literal("Save"), b -> save())
                .bounds(width / 2 - 96, footerY, 90, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> back())
                .bounds(width / 2 + 6, footerY, 90, 20).build());
    }

    /**
     * Only characters still in the key are updated, so a box belonging to a just-removed key
     * cannot put its entry back.
     */
    private void captureKeyFields() {
        for (Map.Entry<Character, EditBox> e : keyFields.entrySet()) {
            if (key.containsKey(e.getKey())) {
                key.put(e.getKey(), e.getValue().getValue().trim());
            }
        }
    }

    // ---- Model editing ----

    private void resize(int dx, int dz) {
        // Each dimension is clamped to 1..MAX_DIM; for example, W+ at sx=9 gives nx=9, nothing
        // changes, and the method returns early.
        int nx = Math.max(1, Math.min(MAX_DIM, sx + dx));
        int nz = Math.max(1, Math.min(MAX_DIM, sz + dz));
        if (nx == sx && nz == sz) {
            return;
        }
        // The layers are copied first because the list is cleared before the resized layers are
        // built.
        List<char[][]> old = new ArrayList<>(layers);
        int oldSx = sx, oldSz = sz;
        sx = nx;
        sz = nz;
        layers.clear();
        for (char[][] ol : old) {
            char[][] nl = emptyLayer();
            // Copies the overlap of old and new sizes: shrinking from 4 wide to 2 keeps columns
            // 0–1 and drops the rest, while growing leaves the new cells blank.
            for (int z = 0; z < Math.min(oldSz, sz); z++) {
                System.arraycopy(ol[z], 0, nl[z], 0, Math.min(oldSx, sx));
            }
            layers.add(nl);
        }
        previewDirty = true;
        rebuild();
    }

    /**
     * No rebuild is needed because render draws the layer label and grid each frame; steps outside
     * 0..size-1 are ignored.
     */
    private void switchLayer(int dir) {
        int n = curLayer + dir;
        if (n >= 0 && n < layers.size()) {
            curLayer = n;
        }
    }

    private void addLayer() {
        if (layers.size() >= MAX_DIM) {
            return;
        }
        // Inserts directly after the current layer and moves to it, so a new layer can go in the
        // middle of the stack.
        layers.add(curLayer + 1, emptyLayer());
        curLayer++;
        previewDirty = true;
        rebuild();
    }

    private void removeLayer() {
        if (layers.size() <= 1) {
            return;
        }
        layers.remove(curLayer);
        // After removing the top layer the index would point past the end, so it is pulled back to
        // the last layer.
        if (curLayer >= layers.size()) {
            curLayer = layers.size() - 1;
        }
        previewDirty = true;
        rebuild();
    }

    /**
     * Takes the first letter not yet used, with an empty block id, and selects it as the brush;
     * when all letters are used, nothing happens.
     */
    private void addKey() {
        for (int i = 0; i < LETTERS.length(); i++) {
            char c = LETTERS.charAt(i);
            if (!key.containsKey(c)) {
                captureKeyFields();
                key.put(c, "");
                brush = c;
                previewDirty = true;
                rebuild();
                return;
            }
        }
    }

    private void removeKey(char c) {
        captureKeyFields();
        key.remove(c);
        // Cells painted with the removed character are blanked so that no pattern cell refers to a
        // missing key.
        for (char[][] layer : layers) {
            for (int z = 0; z < sz; z++) {
                for (int x = 0; x < sx; x++) {
                    if (layer[z][x] == c) {
                        layer[z][x] = ' ';
                    }
                }
            }
        }
        if (brush == c) {
            // Falls back to the first remaining key, or to the eraser when no keys are left.
            brush = key.isEmpty() ? ' ' : key.keySet().iterator().next();
        }
        previewDirty = true;
        rebuild();
    }

    /**
     * Each layer is written as sz strings of full width with spaces for empty cells. The size
     * string is width×layers×depth, for example "3x2x4" for sx=3, two layers and sz=4.
     */
    private void save() {
        captureKeyFields();
        BookDefinition.Multiblock mb = new BookDefinition.Multiblock();
        for (char[][] layer : layers) {
            List<String> rows = new ArrayList<>();
            for (int z = 0; z < sz; z++) {
                rows.add(new String(layer[z]));
            }
            mb.pattern.add(rows);
        }
        for (Map.Entry<Character, String> e : key.entrySet()) {
            // Keys with blank ids are left out here, although cells painted with them remain in
            // the pattern.
            if (!e.getValue().isBlank()) {
                mb.key.put(String.valueOf(e.getKey()), e.getValue());
            }
        }
        block.multiblock = mb;
        parent.onStructureSaved(block, sx + "x" + layers.size() + "x" + sz);
        back();
    }

    private void back() {
        minecraft.setScreen(parent);
    }

    // ---- Preview ----

    private BookMultiblock.Parsed previewParsed() {
        // Unlike save, this copies blank-id keys too and builds a throwaway Block, so the real
        // block stays unchanged until Save.
        if (previewDirty || preview == null) {
            captureKeyFields();
            BookDefinition.Block tmp = new BookDefinition.Block("multiblock", "", "");
            BookDefinition.Multiblock mb = new BookDefinition.Multiblock();
            for (char[][] layer : layers) {
                List<String> rows = new ArrayList<>();
                for (int z = 0; z < sz; z++) {
                    rows.add(new String(layer[z]));
                }
                mb.pattern.add(rows);
            }
            for (Map.Entry<Character, String> e : key.entrySet()) {
                mb.key.put(String.valueOf(e.getKey()), e.getValue());
            }
            tmp.multiblock = mb;
            preview = BookMultiblock.parse(tmp);
            previewDirty = false;
        }
        return preview;
    }

    private int colorFor(char c) {
        int idx = LETTERS.indexOf(c);
        // Characters outside A–Z get dark gray.
        return idx < 0 ? 0xFF3A3A3A : KEY_COLORS[idx % KEY_COLORS.length];
    }

    // ---- Rendering ----

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // The dimmed background is drawn first so that the widgets and the grid appear on top of
        // it.
        renderBackground(gfx, mouseX, mouseY, partialTick);
        super.render(gfx, mouseX, mouseY, partialTick);

        gfx.drawCenteredString(font, Component.literal("Multiblock Structure").withStyle(ChatFormatting.BOLD),
                width / 2, 14, 0xFFFFFF);

        int gx = gridX();
        // The layer index is shown 1-based.
        gfx.drawString(font, "Layer " + (curLayer + 1) + " / " + layers.size(), gx + 24, 62, 0xFFFFFF, false);
        gfx.drawString(font, sx + " wide × " + sz + " deep", gx + 120, 39, 0xFFA0A0A0, false);

        int gy = gridY();
        char[][] layer = layers.get(curLayer);
        for (int z = 0; z < sz; z++) {
            for (int x = 0; x < sx; x++) {
                int cx = gx + x * CELL;
                int cy = gy + z * CELL;
                char c = layer[z][x];
                // The hover test uses the same CELL-1 square as the fill, so the gap pixels do not
                // highlight.
                boolean hover = mouseX >= cx && mouseX < cx + CELL - 1
                        && mouseY >= cy && mouseY < cy + CELL - 1;
                int bg = c == ' ' ? 0xFF262626 : colorFor(c);
                gfx.fill(cx, cy, cx + CELL - 1, cy + CELL - 1, bg);
                if (hover) {
                    gfx.fill(cx, cy, cx + CELL - 1, cy + CELL - 1, 0x40FFFFFF);
                }
                if (c != ' ') {
                    gfx.drawCenteredString(font, String.valueOf(c), cx + CELL / 2 - 1, cy + 5, 0xFFFFFFFF);
                }
            }
        }
        gfx.drawString(font, Component.literal("front (south) ↓").withStyle(ChatFormatting.ITALIC),
                gx, gy + sz * CELL + 4, 0xFF808080, false);

        // Palette.
        int px = paletteX();
        gfx.drawString(font, Component.literal("Blocks").withStyle(ChatFormatting.BOLD), px, 42, 0xFFFFFF, false);
        int i = 0;
        for (Map.Entry<Character, String> e : key.entrySet()) {
            int rowY = 56 + i * 22;
            gfx.fill(px - 6, rowY + 4, px - 1, rowY + 14, colorFor(e.getKey()));
            // Prefers the live box text over the stored key value when a box exists for that
            // character.
            String id = keyFields.containsKey(e.getKey())
                    ? keyFields.get(e.getKey()).getValue().trim()
                    : e.getValue();
            // Shows ✓ only when the id parses as a resource location and the block registry
            // contains it; blank or malformed ids show ✗.
            boolean ok = !id.isBlank() && ResourceLocation.tryParse(id) != null
                    && BuiltInRegistries.BLOCK.containsKey(ResourceLocation.tryParse(id));
            gfx.drawString(font, ok ? "✓" : "✗", px + 168, rowY + 5, ok ? 0xFF3AA655 : 0xFFB00020, false);
            i++;
        }
        String brushLabel = brush == ' ' ? "Brush: Eraser"
                : "Brush: " + brush + " (" + key.getOrDefault(brush, "") + ")";
        // Placed one row below the row holding the Add and Eraser buttons, which sits at index i.
        gfx.drawString(font, brushLabel, px, 56 + (i + 1) * 22 + 4, 0xFFE9D9B6, false);

        // Preview box.
        BookMultiblock.Parsed p = previewParsed();
        int pvx = previewX();
        gfx.drawString(font, Component.literal("Preview").withStyle(ChatFormatting.BOLD), pvx, 42, 0xFFFFFF, false);
        gfx.fill(pvx, 56, pvx + 100, 156, 0xFF1A1A1A);
        // Null from the parse is shown as "empty" instead of drawing a model.
        if (p != null) {
            MultiblockRenderer.render(gfx, p, pvx, 56, 100, 100);
        } else {
            gfx.drawString(font, Component.literal("empty").withStyle(ChatFormatting.ITALIC),
                    pvx + 32, 100, 0xFF808080, false);
        }
    }

    /**
     * Maps the mouse position to a cell by integer division; for example, mouseX = gx + 40 gives x
     * = 2. It returns true for any point inside the grid, even when nothing changes and even on a
     * gap pixel, so the event counts as handled.
     */
    private boolean paintAt(double mouseX, double mouseY) {
        int gx = gridX(), gy = gridY();
        if (mouseX < gx || mouseY < gy
                || mouseX >= gx + sx * CELL || mouseY >= gy + sz * CELL) {
            return false;
        }
        int x = (int) ((mouseX - gx) / CELL);
        int z = (int) ((mouseY - gy) / CELL);
        if (x < 0 || x >= sx || z < 0 || z >= sz) {
            return false;
        }
        // The preview is invalidated only on a real change, so dragging over already-painted cells
        // does not force a re-parse every frame.
        if (layers.get(curLayer)[z][x] != brush) {
            layers.get(curLayer)[z][x] = brush;
            previewDirty = true;
        }
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so clicks on buttons and boxes never paint the grid.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        return button == 0 && paintAt(mouseX, mouseY);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Painting takes priority while dragging, which allows continuous strokes with the left
        // button.
        if (button == 0 && paintAt(mouseX, mouseY)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public void renderBackground(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        gfx.fill(0, 0, this.width, this.height, 0xCC000000);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Escape behaves like Cancel, so unsaved edits are discarded because the block is written
        // only in save.
        back();
    }
}
