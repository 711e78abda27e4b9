// Stand-in for the Bukkit API type org.bukkit.inventory.RecipeChoice (the real server is not available here).
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import org.bukkit.Material;

public interface RecipeChoice extends Predicate<ItemStack>, Cloneable {
    ItemStack getItemStack();
    RecipeChoice clone();
    @Override
    boolean test(ItemStack itemStack);

    class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        public MaterialChoice(Material choice) { this(List.of(choice)); }
        public MaterialChoice(Material... choices) { this(Arrays.asList(choices)); }
        public MaterialChoice(List<Material> choices) {
            if (choices.isEmpty()) throw new IllegalArgumentException("Must have at least one choice");
            this.choices = new ArrayList<>(choices);
        }

        @Override public boolean test(ItemStack item) { return item != null && choices.contains(item.getType()); }
        @Override public ItemStack getItemStack() { return new ItemStack(choices.get(0), 1); }
        public List<Material> getChoices() { return List.copyOf(choices); }
        @Override public MaterialChoice clone() { return new MaterialChoice(choices); }
    }

    class ExactChoice implements RecipeChoice {
        private final List<ItemStack> choices;

        public ExactChoice(ItemStack stack) { this(List.of(stack)); }
        public ExactChoice(ItemStack... stacks) { this(Arrays.asList(stacks)); }
        public ExactChoice(List<ItemStack> choices) {
            if (choices.isEmpty()) throw new IllegalArgumentException("Must have at least one choice");
            this.choices = new ArrayList<>(choices);
        }

        @Override public boolean test(ItemStack item) {
            for (ItemStack choice : choices) if (choice.isSimilar(item)) return true;
            return false;
        }
        @Override public ItemStack getItemStack() { return choices.get(0).clone(); }
        public List<ItemStack> getChoices() { return List.copyOf(choices); }
        @Override public ExactChoice clone() { return new ExactChoice(choices); }
    }
}
