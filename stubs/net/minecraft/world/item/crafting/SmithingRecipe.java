// Stand-in for Minecraft's SmithingRecipe: template, base and addition to a result.
package net.minecraft.world.item.crafting;

public interface SmithingRecipe extends Recipe<RecipeInput> {
    @Override
    default RecipeType<?> getType() {
        return RecipeType.SMITHING;
    }
}
