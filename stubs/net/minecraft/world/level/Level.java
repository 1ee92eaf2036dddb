// Stand-in for Minecraft's Level: a world, here only its side, recipes and registries.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.crafting.RecipeManager;

public abstract class Level {
    public final boolean isClientSide;
    private final RecipeManager recipeManager;

    protected Level(boolean isClientSide, RecipeManager recipeManager) {
        this.isClientSide = isClientSide;
        this.recipeManager = recipeManager;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public RegistryAccess registryAccess() {
        // Every level gives the same fixed BUILT_IN access here, while Minecraft's Level gives its
        // own registries.
        return RegistryAccess.BUILT_IN;
    }
}
