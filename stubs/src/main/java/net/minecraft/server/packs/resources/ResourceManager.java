// Stand-in for Minecraft's ResourceManager: where resources are read from (the stand-in reads none).
package net.minecraft.server.packs.resources;

public interface ResourceManager {
    enum Empty implements ResourceManager {
        INSTANCE
    }
}
