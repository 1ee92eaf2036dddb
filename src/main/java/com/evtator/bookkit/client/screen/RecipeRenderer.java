package com.evtator.bookkit.client.screen;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleItemRecipe;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.level.Level;

/**
 * Draws a recipe ({@code namespace:path}) looked up in the running world's recipe manager. Supports
 * crafting, cooking, single-item and smithing layouts; any other recipe shows its ingredients
 * (up to 8, wrapped) → result.
 */
public final class RecipeRenderer {
    private RecipeRenderer() {}

    /** Render the recipe without hover detection. */
    public static void render(GuiGraphics gfx, Font font, Level level,
                              String recipeId, int x, int y) {
        // Integer.MIN_VALUE as the cursor puts the mouse outside every slot, so no hover stack is
        // ever reported.
        renderHover(gfx, font, level, recipeId, x, y, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    /** Render the recipe. Returns the stack in the slot under the cursor, or null. */
    public static ItemStack renderHover(GuiGraphics gfx, Font font, Level level,
                                        String recipeId, int x, int y, int mouseX, int mouseY) {
        RecipeHolder<?> holder = find(level, recipeId);
        if (holder == null) {
            // The placeholder box is 110 wide, never wider than the column.
            gfx.fill(x, y, x + Math.min(BookTheme.CONTENT_W, 110), y + 30, 0x33000000);
            gfx.drawString(font, Component.literal("Recipe not found"), x + 6, y + 6, 0xFF7A1F1F, false);
            gfx.drawString(font, Component.literal(recipeId == null ? "" : recipeId), x + 6, y + 18, BookTheme.INK, false);
            return null;
        }
        var recipe = holder.value();
        ItemStack result = safeResult(recipe, level);
        List<Ingredient> ingredients = safeIngredients(recipe);
        ItemStack hover = null;

        if (recipe.getType() == RecipeType.CRAFTING) {
            // Only the first nine ingredients fit the 3x3 grid. A shaped recipe lists its rows at its
            // own width, others fill rows of three: index i maps to column i % w and row i / w, e.g.
            // i = 5 of a 3-wide recipe lands at (36, 18) and i = 2 of a 2-wide one at (0, 18).
            int w = recipe instanceof net.minecraft.world.item.crafting.ShapedRecipe shaped ? shaped.getWidth() : 3;
            for (int i = 0; i < Math.min(9, ingredients.size()); i++)
                hover = pick(hover, ingredientSlot(gfx, font, ingredients.get(i), x + (i % w) * 18, y + (i / w) * 18, mouseX, mouseY));
            arrow(gfx, font, x + 60, y + 21);
            hover = pick(hover, stackSlot(gfx, font, result, x + 78, y + 18, mouseX, mouseY));
        } else if (recipe instanceof AbstractCookingRecipe cooking) {
            typeLabel(gfx, font, recipe, x, y);
            Ingredient in = ingredients.isEmpty() ? Ingredient.EMPTY : ingredients.get(0);
            hover = pick(hover, ingredientSlot(gfx, font, in, x, y + 14, mouseX, mouseY));
            gfx.drawString(font, Component.literal("🔥"), x + 22, y + 19, 0xFFB0501A, false);
            arrow(gfx, font, x + 34, y + 19);
            hover = pick(hover, stackSlot(gfx, font, result, x + 52, y + 14, mouseX, mouseY));
            // Experience of zero or less prints nothing.
            String xp = cooking.getExperience() > 0 ? (cooking.getExperience() + " XP") : "";
            if (!xp.isEmpty()) gfx.drawString(font, Component.literal(xp), x + 76, y + 19, BookTheme.INK_SOFT, false);
        } else if (recipe instanceof SingleItemRecipe) {
            typeLabel(gfx, font, recipe, x, y);
            hover = pick(hover, ingredientSlot(gfx, font, ingredients.isEmpty() ? Ingredient.EMPTY : ingredients.get(0), x, y + 14, mouseX, mouseY));
            arrow(gfx, font, x + 22, y + 19);
            hover = pick(hover, stackSlot(gfx, font, result, x + 40, y + 14, mouseX, mouseY));
        } else if (recipe instanceof SmithingRecipe) {
            typeLabel(gfx, font, recipe, x, y);
            int sx = x; int shown = 0;
            for (Ingredient ing : ingredients) {
                // At most three smithing inputs are drawn; shown is incremented even on the
                // breaking pass, so it can end at 4, but it is only tested for zero afterwards.
                if (shown++ >= 3) break;
                hover = pick(hover, ingredientSlot(gfx, font, ing, sx, y + 14, mouseX, mouseY));
                sx += 18;
            }
            // An empty slot keeps the arrow and result from sitting at x when the recipe reports
            // no ingredients.
            if (shown == 0) { stackSlot(gfx, font, ItemStack.EMPTY, sx, y + 14, mouseX, mouseY); sx += 18; }
            arrow(gfx, font, sx + 4, y + 19);
            hover = pick(hover, stackSlot(gfx, font, result, sx + 22, y + 14, mouseX, mouseY));
        } else {
            // generic/shapeless/other: show ingredients in a grid (4 per row), then arrow, then result
            typeLabel(gfx, font, recipe, x, y);
            int want = Math.min(8, ingredients.size());
            if (want == 0) {
                arrow(gfx, font, x + 4, y + 19);
                hover = stackSlot(gfx, font, result, x + 22, y + 14, mouseX, mouseY);
            } else {
                // Ingredients wrap at four per row; 6 ingredients give cols = 4 and rows = 2.
                int cols = Math.min(4, want);
                for (int i = 0; i < want; i++)
                    hover = pick(hover, ingredientSlot(gfx, font, ingredients.get(i), x + (i % cols) * 18, y + 14 + (i / cols) * 18, mouseX, mouseY));
                int rows = (want + cols - 1) / cols;
                // The arrow and result are centred on the grid height: with 2 rows, ay = y + 14 +
                // 9.
                int ax = x + cols * 18 + 4, ay = y + 14 + (rows * 18 - 18) / 2;
                arrow(gfx, font, ax, ay + 5);
                hover = pick(hover, stackSlot(gfx, font, result, ax + 16, ay, mouseX, mouseY));
            }
        }
        return hover;
    }

    /**
     * The first non-null hover wins; slots never overlap, so at most one is non-null anyway.
     */
    private static ItemStack pick(ItemStack a, ItemStack b) { return a != null ? a : b; }

    /** A small label showing the prettified recipe type id. */
    private static void typeLabel(GuiGraphics gfx, Font font, Recipe<?> recipe, int x, int y) {
        ResourceLocation typeId = BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType());
        String label = typeId == null ? "?" : prettify(typeId);
        gfx.drawString(font, Component.literal(label), x, y + 2, BookTheme.INK_SOFT, false);
    }

    /** Human-readable recipe-type label: "minecraft:shaped" -> "Shaped"; "addon:foo" -> "Foo (addon)". */
    private static String prettify(ResourceLocation id) {
        String path = id.getPath().replace('_', ' ');
        // An empty path falls back to the full id so the label is never blank.
        String name = path.isEmpty() ? id.toString() : (Character.toUpperCase(path.charAt(0)) + path.substring(1));
        // Only vanilla types drop the namespace; others keep it in brackets to tell them apart.
        return "minecraft".equals(id.getNamespace()) ? name : name + " (" + id.getNamespace() + ")";
    }

    private static void arrow(GuiGraphics gfx, Font font, int x, int y) {
        gfx.drawString(font, Component.literal("→"), x, y, BookTheme.INK, false);
    }

    private static ItemStack safeResult(Recipe<?> r, Level level) {
        // Results and ingredients from other mods may throw or return null; both collapse to empty
        // so drawing always continues.
        try { ItemStack s = r.getResultItem(level.registryAccess()); return s == null ? ItemStack.EMPTY : s; }
        catch (Exception e) { return ItemStack.EMPTY; }
    }

    private static List<Ingredient> safeIngredients(Recipe<?> r) {
        try { var n = r.getIngredients(); return n == null ? List.of() : n; }
        catch (Exception e) { return List.of(); }
    }

    /** An ingredient slot; cycles through the accepted item variants once a second. */
    private static ItemStack ingredientSlot(GuiGraphics gfx, Font font, Ingredient ing, int x, int y, int mouseX, int mouseY) {
        ItemStack[] possible;
        try { possible = ing.getItems(); } catch (Exception e) { possible = new ItemStack[0]; }
        if (possible.length == 0) return stackSlot(gfx, font, ItemStack.EMPTY, x, y, mouseX, mouseY);
        // Shows one variant per second, chosen from wall-clock time so every slot switches in
        // step; e.g. 3 variants at 7 s shows index 1.
        int idx = (int) ((System.currentTimeMillis() / 1000L) % possible.length);
        return stackSlot(gfx, font, possible[idx], x, y, mouseX, mouseY);
    }

    /** Draw a dark slot with the item; returns the stack when the cursor is over this slot, else null. */
    private static ItemStack stackSlot(GuiGraphics gfx, Font font, ItemStack stack, int x, int y, int mouseX, int mouseY) {
        gfx.fill(x - 1, y - 1, x + 17, y + 17, 0x33000000);
        // The slot background is drawn even for empty stacks, which never count as hovered.
        if (stack == null || stack.isEmpty()) return null;
        gfx.renderItem(stack, x, y);
        gfx.renderItemDecorations(font, stack, x, y);
        // The hit area is the 16x16 item square, not the 18x18 shaded border.
        return (mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16) ? stack : null;
    }

    /**
     * Returns null for a blank, unparsable or unknown id, or with no level; the lookup is a linear
     * scan over every loaded recipe.
     */
    public static RecipeHolder<?> find(Level level, String id) {
        if (id == null || id.isBlank() || level == null) return null;
        ResourceLocation want = ResourceLocation.tryParse(id.trim());
        if (want == null) return null;
        for (RecipeHolder<?> h : level.getRecipeManager().getRecipes())
            if (h.id().equals(want)) return h;
        return null;
    }
}
