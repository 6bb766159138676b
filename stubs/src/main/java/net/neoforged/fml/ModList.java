// Stand-in for FML's ModList: the mods the loader constructed.
package net.neoforged.fml;

import java.util.List;
import java.util.Optional;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private ModList() {}

    public static ModList get() { return INSTANCE; }

    public List<ModContainer> getMods() { return ModLoader.mods(); }

    public boolean isLoaded(String modId) { return getModContainerById(modId).isPresent(); }

    public Optional<ModContainer> getModContainerById(String modId) {
        return getMods().stream().filter(m -> m.getModId().equals(modId)).findFirst();
    }
}
