// Stand-in for Minecraft's RecipeManager: the recipes of the data packs, read from their JSON (vanilla's common types).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class RecipeManager {
    private final Map<ResourceLocation, RecipeHolder<?>> byId = new LinkedHashMap<>();

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return byId.values();
    }

    /** Replaces every recipe with those parsed from the JSON; one that doesn't parse is skipped and returned as an error line. */
    public List<String> replaceRecipes(Map<ResourceLocation, JsonElement> jsons) {
        byId.clear();
        List<String> errors = new ArrayList<>();
        for (Map.Entry<ResourceLocation, JsonElement> e : jsons.entrySet()) {
            try {
                byId.put(e.getKey(), new RecipeHolder<>(e.getKey(), fromJson(e.getValue().getAsJsonObject())));
            } catch (RuntimeException ex) {
                // Collected and returned, where the game logs each failure.
                errors.add("Parsing error loading recipe " + e.getKey() + ": " + ex.getMessage());
            }
        }
        return errors;
    }

    static Recipe<?> fromJson(JsonObject json) {
        String type = ResourceLocation.parse(json.get("type").getAsString()).toString();
        ItemStack result = json.has("result") ? stack(json.getAsJsonObject("result")) : ItemStack.EMPTY;
        switch (type) {
            case "minecraft:crafting_shaped": {
                JsonArray pattern = json.getAsJsonArray("pattern");
                JsonObject key = json.getAsJsonObject("key");
                // Unlike the game, no limit of three rows or columns is checked, nor any key
                // symbol the pattern never uses.
                int height = pattern.size();
                int width = pattern.get(0).getAsString().length();
                NonNullList<Ingredient> list = new NonNullList<>();
                for (JsonElement row : pattern) {
                    String r = row.getAsString();
                    if (r.length() != width) {
                        throw new IllegalArgumentException("Pattern rows must be of the same width");
                    }
                    for (char c : r.toCharArray()) {
                        if (c == ' ') {
                            list.add(Ingredient.EMPTY);
                        } else if (key.has(String.valueOf(c))) {
                            list.add(ingredient(key.get(String.valueOf(c))));
                        } else {
                            throw new IllegalArgumentException("Pattern references symbol '" + c + "' but it's not defined in the key");
                        }
                    }
                }
                return new ShapedRecipe(width, height, list, result);
            }
            case "minecraft:crafting_shapeless": {
                NonNullList<Ingredient> list = new NonNullList<>();
                for (JsonElement el : json.getAsJsonArray("ingredients")) {
                    list.add(ingredient(el));
                }
                if (list.isEmpty() || list.size() > 9) {
                    throw new IllegalArgumentException("Shapeless recipes take 1 to 9 ingredients");
                }
                return new ShapelessRecipe(result, list);
            }
            case "minecraft:smelting":
            case "minecraft:blasting":
            case "minecraft:smoking":
            case "minecraft:campfire_cooking": {
                RecipeType<?> rt = BuiltInRegistries.RECIPE_TYPE.get(ResourceLocation.parse(type));
                float xp = json.has("experience") ? json.get("experience").getAsFloat() : 0F;
                // Every cooking type defaults to 200 ticks here, where the game defaults blasting
                // and smoking to 100 and campfires to 600.
                int time = json.has("cookingtime") ? json.get("cookingtime").getAsInt() : 200;
                return new AbstractCookingRecipe(rt, ingredient(json.get("ingredient")), result, xp, time) {
                };
            }
            case "minecraft:stonecutting":
                return new SingleItemRecipe(RecipeType.STONECUTTING, ingredient(json.get("ingredient")), result) {
                };
            case "minecraft:smithing_transform": {
                NonNullList<Ingredient> list = new NonNullList<>();
                list.add(ingredient(json.get("template")));
                list.add(ingredient(json.get("base")));
                list.add(ingredient(json.get("addition")));
                return new SmithingRecipe() {
                    @Override
                    public ItemStack getResultItem(HolderLookup.Provider registries) {
                        return result;
                    }

                    @Override
                    public NonNullList<Ingredient> getIngredients() {
                        return list;
                    }
                };
            }
            default:
                throw new IllegalArgumentException("Unknown recipe type " + type);
        }
    }

    private static ItemStack stack(JsonObject json) {
        ResourceLocation id = ResourceLocation.parse(json.get("id").getAsString());
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            throw new IllegalArgumentException("Unknown item '" + id + "'");
        }
        int count = json.has("count") ? json.get("count").getAsInt() : 1;
        return new ItemStack(BuiltInRegistries.ITEM.get(id), count);
    }

    /** An item ingredient ({"item": id}) or a list of them; tags hold nothing in the stand-in. */
    private static Ingredient ingredient(JsonElement json) {
        List<ItemStack> items = new ArrayList<>();
        if (json.isJsonArray()) {
            for (JsonElement el : json.getAsJsonArray()) {
                items.addAll(List.of(ingredient(el).getItems()));
            }
        } else if (json.getAsJsonObject().has("item")) {
            ResourceLocation id = ResourceLocation.parse(json.getAsJsonObject().get("item").getAsString());
            if (!BuiltInRegistries.ITEM.containsKey(id)) {
                throw new IllegalArgumentException("Unknown item '" + id + "'");
            }
            items.add(new ItemStack(BuiltInRegistries.ITEM.get(id)));
        }
        return Ingredient.of(items.toArray(new ItemStack[0]));
    }
}
