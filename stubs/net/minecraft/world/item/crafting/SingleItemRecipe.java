// Stand-in for Minecraft's SingleItemRecipe: one input item to a result (the stonecutter's kind).
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/**
 * Implements Recipe over plain RecipeInput, unlike Minecraft's, which takes a SingleRecipeInput,
 * and this constructor has no serializer or group.
 */
public abstract class SingleItemRecipe implements Recipe<RecipeInput> {
    private final RecipeType<?> type;
    private final Ingredient ingredient;
    private final ItemStack result;

    protected SingleItemRecipe(RecipeType<?> type, Ingredient ingredient, ItemStack result) {
        this.type = type;
        this.ingredient = ingredient;
        this.result = result;
    }

    @Override
    public RecipeType<?> getType() {
        return type;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        NonNullList<Ingredient> list = new NonNullList<>();
        list.add(ingredient);
        return list;
    }
}
