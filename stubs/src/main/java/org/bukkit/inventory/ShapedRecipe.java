// Stand-in for the Bukkit API type org.bukkit.inventory.ShapedRecipe (the real server is not available here).
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.Material;

public class ShapedRecipe implements Recipe {
    private final ItemStack output;
    private final Map<Character, RecipeChoice> ingredients = new HashMap<>();
    private String[] rows = new String[0];

    public ShapedRecipe(ItemStack result) { this.output = result.clone(); }

    /**
     * Unlike Bukkit, which requires 1 to 3 rows of equal length, each 1 to 3 characters, this stub
     * accepts any rows.
     */
    public ShapedRecipe shape(String... shape) {
        this.rows = shape.clone();
        return this;
    }

    /**
     * Bukkit rejects a key that is not in the shape; this stub stores any key.
     */
    public ShapedRecipe setIngredient(char key, Material ingredient) {
        ingredients.put(key, new RecipeChoice.MaterialChoice(ingredient));
        return this;
    }

    public Map<Character, RecipeChoice> getChoiceMap() { return new HashMap<>(ingredients); }
    public String[] getShape() { return rows.clone(); }
    @Override public ItemStack getResult() { return output.clone(); }
}
