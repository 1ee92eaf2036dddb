// Stand-in for JEI's IRecipeRegistration: where a plugin adds its information pages.
package mezz.jei.api.registration;

import mezz.jei.api.ingredients.IIngredientType;
import net.minecraft.network.chat.Component;

public interface IRecipeRegistration {
    <T> void addIngredientInfo(T ingredient, IIngredientType<T> type, Component... lines);
}
