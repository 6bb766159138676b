// Stand-in for Minecraft's ModelManager: baked models by location; a registered additional model bakes when its model file is on the class path (its contents are not read).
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

    /** Bakes those of the given models whose file {@code assets/<namespace>/models/<path>.json} exists. */
    public void bake(Set<ModelResourceLocation> locations) {
        for (ModelResourceLocation location : locations) {
            String file = "assets/" + location.id().getNamespace() + "/models/" + location.id().getPath() + ".json";
            if (ModelManager.class.getClassLoader().getResource(file) == null) continue;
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
