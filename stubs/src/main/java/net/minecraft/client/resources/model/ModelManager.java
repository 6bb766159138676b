// Stand-in for Minecraft's ModelManager: baked models by location; every registered additional model bakes (no model files are read).
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ModelManager {
    private final BakedModel missing = new BakedModel() {
        @Override
        public String toString() {
            return "missing";
        }
    };
    private final Map<ModelResourceLocation, BakedModel> models = new HashMap<>();

    /** Bakes the given models. */
    public void bake(Set<ModelResourceLocation> locations) {
        for (ModelResourceLocation location : locations) {
            models.computeIfAbsent(location, l -> new BakedModel() {
                @Override
                public String toString() {
                    return l.toString();
                }
            });
        }
    }

    public BakedModel getModel(ModelResourceLocation location) {
        return models.getOrDefault(location, missing);
    }

    public BakedModel getMissingModel() {
        return missing;
    }
}
