// Stand-in for Minecraft's RecipeType: the vanilla recipe kinds.
package net.minecraft.world.item.crafting;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public interface RecipeType<T extends Recipe<?>> {
    /**
     * Every constant here is typed RecipeType<Recipe<?>>, while in Minecraft each names its own
     * recipe class, such as CraftingRecipe for CRAFTING.
     */
    RecipeType<Recipe<?>> CRAFTING = register("crafting");
    RecipeType<Recipe<?>> SMELTING = register("smelting");
    RecipeType<Recipe<?>> BLASTING = register("blasting");
    RecipeType<Recipe<?>> SMOKING = register("smoking");
    RecipeType<Recipe<?>> CAMPFIRE_COOKING = register("campfire_cooking");
    RecipeType<Recipe<?>> STONECUTTING = register("stonecutting");
    RecipeType<Recipe<?>> SMITHING = register("smithing");

    static <T extends Recipe<?>> RecipeType<T> register(String name) {
        return Registry.register(BuiltInRegistries.RECIPE_TYPE, ResourceLocation.fromNamespaceAndPath("minecraft", name),
                new RecipeType<T>() {
                    @Override
                    public String toString() {
                        return name;
                    }
                });
    }

    static void bootstrap() {
    }
}
