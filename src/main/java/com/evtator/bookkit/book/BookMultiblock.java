/*
 * Turns a multiblock content block into a three-dimensional array of block states for a preview.
 * parse takes the structured pattern and key when the pattern is non-empty, and otherwise splits
 * the inline value string. Both paths build a character-to-state map and hand it to build with the
 * rows, and build sizes and fills the grid. Block ids become states through state, which yields
 * null for an id it can't resolve, so such key entries are dropped.
 */
package com.evtator.bookkit.book;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Parses a multiblock preview spec into a block grid.
 *
 * <p>Two syntaxes produce the same {@code grid[y][z][x]}:
 * <ul>
 *   <li>structured: a {@code pattern} of layers of rows plus a {@code key} map
 *       such as {@code {"T":"oak_log"}}</li>
 *   <li>inline: {@code value = "BBB|BAB|BBB/_T_/_._"} (layers separated by
 *       {@code /}, rows by {@code |}), with an optional key segment after the
 *       last {@code ;}: {@code T=minecraft:oak_log}</li>
 * </ul>
 * The characters {@code ' '}, {@code _}, {@code -} and {@code .} are air.
 *
 * <p>Invalid specs return {@code null}.</p>
 */
public final class BookMultiblock {

    private BookMultiblock() {}

    /** Resolved grid plus its size; {@code grid[y][z][x]}, {@code null} for air/unset. */
    public static final class Parsed {
        /**
         * A cell stays null for air, for a character missing from the key, or past the end of a
         * shorter row or layer.
         */
        public final BlockState[][][] grid;
        /**
         * Width is the longest row, depth is the most rows in any layer, and height is the number
         * of layers.
         */
        public final int sx;
        public final int sy;
        public final int sz;

        Parsed(BlockState[][][] grid, int sx, int sy, int sz) {
            this.grid = grid;
            this.sx = sx;
            this.sy = sy;
            this.sz = sz;
        }
    }

    public static Parsed parse(BookDefinition.Block block) {
        if (block == null) {
            return null;
        }
        // A non-empty structured pattern wins, and the inline value is then ignored.
        if (block.multiblock != null && block.multiblock.pattern != null && !block.multiblock.pattern.isEmpty()) {
            return build(block.multiblock.pattern, structuredKey(block.multiblock.key));
        }
        if (block.value == null || block.value.isBlank()) {
            return null;
        }
        return inline(block.value);
    }

    private static Parsed inline(String value) {
        String patternPart = value;
        String keyPart = "";
        // The last semicolon splits pattern from key, so "AB/CD;A=stone" has pattern "AB/CD". With
        // no semicolon the key is empty and every cell comes out null.
        int sep = value.lastIndexOf(';');
        if (sep >= 0) {
            patternPart = value.substring(0, sep);
            keyPart = value.substring(sep + 1);
        }

        Map<Character, BlockState> key = new HashMap<>();
        // Key tokens split on commas and whitespace, so "A=stone, B=dirt" and "A=stone B=dirt"
        // give the same map.
        for (String token : keyPart.split("[,\\s]+")) {
            String t = token.trim();
            if (t.isEmpty()) {
                continue;
            }
            int eq = t.indexOf('=');
            // Skips tokens with no '=' or starting with '='. Only the first character is the key,
            // so "AB=stone" maps 'A'.
            if (eq <= 0) {
                continue;
            }
            BlockState state = state(t.substring(eq + 1).trim());
            if (state != null) {
                key.put(t.charAt(0), state);
            }
        }

        List<List<String>> pattern = new ArrayList<>();
        // "BBB|BAB|BBB/_T_/_._" gives three layers, the first with three rows and the others with
        // one each. build then sizes the grid 3 by 3 by 3 and leaves the missing rows null.
        for (String layer : patternPart.split("/")) {
            List<String> rows = new ArrayList<>();
            for (String row : layer.split("\\|")) {
                rows.add(row);
            }
            pattern.add(rows);
        }
        return build(pattern, key);
    }

    private static Map<Character, BlockState> structuredKey(Map<String, String> raw) {
        Map<Character, BlockState> key = new HashMap<>();
        if (raw == null) {
            return key;
        }
        for (Map.Entry<String, String> entry : raw.entrySet()) {
            // Empty keys are skipped, and longer keys use only their first character. Two keys
            // sharing a first character collide, and the later one in map iteration order wins.
            if (entry.getKey() == null || entry.getKey().isEmpty()) {
                continue;
            }
            BlockState state = state(entry.getValue());
            if (state != null) {
                key.put(entry.getKey().charAt(0), state);
            }
        }
        return key;
    }

    private static Parsed build(List<? extends List<String>> pattern, Map<Character, BlockState> key) {
        // Dimensions are maxima over all layers and rows, so ragged input is padded rather than
        // rejected.
        int sy = pattern.size();
        int sz = 0;
        int sx = 0;
        for (List<String> layer : pattern) {
            sz = Math.max(sz, layer.size());
            for (String row : layer) {
                sx = Math.max(sx, row.length());
            }
        }
        // A zero dimension leaves nothing to draw and is returned as null like an invalid spec,
        // for example a pattern whose rows are all empty strings.
        if (sx == 0 || sy == 0 || sz == 0) {
            return null;
        }

        BlockState[][][] grid = new BlockState[sy][sz][sx];
        for (int y = 0; y < sy; y++) {
            List<String> layer = pattern.get(y);
            for (int z = 0; z < layer.size(); z++) {
                String row = layer.get(z);
                for (int x = 0; x < row.length(); x++) {
                    char c = row.charAt(x);
                    // Air characters are skipped before the key lookup, so mapping '.' or '_' in
                    // the key has no effect.
                    if (c == ' ' || c == '_' || c == '-' || c == '.') {
                        continue;
                    }
                    BlockState state = key.get(c);
                    if (state != null) {
                        grid[y][z][x] = state;
                    }
                }
            }
        }
        return new Parsed(grid, sx, sy, sz);
    }

    private static BlockState state(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        try {
            // ResourceLocation.parse throws on a malformed id, and the catch turns that and any
            // lookup failure into null; an id without a namespace resolves under minecraft.
            Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id.trim()));
            return block.defaultBlockState();
        } catch (Exception e) {
            return null;
        }
    }
}
