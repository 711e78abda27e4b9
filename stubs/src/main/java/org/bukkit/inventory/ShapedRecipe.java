// Stand-in for the Bukkit API type org.bukkit.inventory.ShapedRecipe (the real server is not available here).
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack output;
    private String[] rows = new String[0];
    private Map<Character, RecipeChoice> ingredients = new LinkedHashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.output = result.clone();
    }

    public ShapedRecipe shape(String... shape) {
        if (shape == null || shape.length < 1 || shape.length > 3) throw new IllegalArgumentException("Crafting recipes should be 1, 2 or 3 rows");
        Map<Character, RecipeChoice> kept = new LinkedHashMap<>();
        for (String row : shape) {
            if (row.isEmpty() || row.length() > 3) throw new IllegalArgumentException("Crafting rows should be 1, 2, or 3 characters");
            for (char c : row.toCharArray()) kept.put(c, ingredients.get(c));
        }
        this.rows = shape.clone();
        this.ingredients = kept;
        return this;
    }

    public ShapedRecipe setIngredient(char key, Material ingredient) { return setIngredient(key, new RecipeChoice.MaterialChoice(ingredient)); }

    public ShapedRecipe setIngredient(char key, RecipeChoice ingredient) {
        if (!ingredients.containsKey(key)) throw new IllegalArgumentException("Symbol does not appear in the shape: " + key);
        ingredients.put(key, ingredient);
        return this;
    }

    public Map<Character, ItemStack> getIngredientMap() {
        Map<Character, ItemStack> result = new HashMap<>();
        ingredients.forEach((c, choice) -> result.put(c, choice == null ? null : choice.getItemStack()));
        return result;
    }

    public Map<Character, RecipeChoice> getChoiceMap() {
        Map<Character, RecipeChoice> result = new HashMap<>();
        ingredients.forEach((c, choice) -> result.put(c, choice == null ? null : choice.clone()));
        return result;
    }

    public String[] getShape() { return rows.clone(); }
    @Override public ItemStack getResult() { return output.clone(); }
    public NamespacedKey getKey() { return key; }
}
