// Stand-in for the Bukkit API type org.bukkit.inventory.ShapelessRecipe (the real server is not available here).
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Material;

public class ShapelessRecipe implements Recipe {
    private final ItemStack output;
    private final List<RecipeChoice> ingredients = new ArrayList<>();

    public ShapelessRecipe(ItemStack result) { this.output = result.clone(); }

    /**
     * This stub accepts any number of ingredients, while Bukkit throws when a tenth is added.
     */
    public ShapelessRecipe addIngredient(Material ingredient) {
        ingredients.add(new RecipeChoice.MaterialChoice(ingredient));
        return this;
    }

    public List<RecipeChoice> getChoiceList() { return new ArrayList<>(ingredients); }
    @Override public ItemStack getResult() { return output.clone(); }
}
