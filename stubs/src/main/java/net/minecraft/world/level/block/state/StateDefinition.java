// Stand-in for Minecraft's StateDefinition: every state a block can be in.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S extends StateHolder<O, S>> {
    private final O owner;
    private final Map<String, Property<?>> properties;
    private final List<S> states;

    private StateDefinition(O owner, Map<String, Property<?>> properties, List<S> states) {
        this.owner = owner;
        this.properties = properties;
        this.states = states;
    }

    public S any() { return states.get(0); }
    public Property<?> getProperty(String name) { return properties.get(name); }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) { this.owner = owner; }

        /**
         * Unlike Minecraft's builder, this one does not check that names and value names use only
         * lower-case letters, digits and underscores, or that a property has at least two values.
         */
        public Builder<O, S> add(Property<?>... added) {
            for (Property<?> p : added) {
                if (properties.containsKey(p.getName())) throw new IllegalArgumentException(owner + " has property " + p.getName() + " twice");
                properties.put(p.getName(), p);
            }
            return this;
        }

        /** Builds every combination of the values, each state knowing the states one value away. */
        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
            combos.add(new HashMap<>());
            for (Property<?> p : properties.values()) {
                List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
                for (Map<Property<?>, Comparable<?>> c : combos) {
                    for (Comparable<?> v : p.getPossibleValues()) {
                        Map<Property<?>, Comparable<?>> m = new HashMap<>(c);
                        m.put(p, v);
                        next.add(m);
                    }
                }
                combos = next;
            }
            Map<Map<Property<?>, Comparable<?>>, S> all = new LinkedHashMap<>();
            for (Map<Property<?>, Comparable<?>> c : combos) all.put(c, factory.apply(owner, Map.copyOf(c)));
            for (S s : all.values()) s.link(all);
            return new StateDefinition<>(owner, properties, List.copyOf(all.values()));
        }
    }
}
