// Stand-in for Minecraft's ClipContext: a ray from one point to another, for finding the first block it hits.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class ClipContext {
    public enum Block { COLLIDER, OUTLINE, VISUAL }

    public enum Fluid { NONE, SOURCE_ONLY, ANY }

    private final Vec3 from;
    private final Vec3 to;

    /**
     * Block, fluid and entity are ignored, unlike in Minecraft's.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) {
        this.from = from;
        this.to = to;
    }

    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }
}
