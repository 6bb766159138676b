// Stand-in for Minecraft's CollisionContext.
package net.minecraft.world.phys.shapes;

/**
 * Declares no methods, unlike Minecraft's.
 */
public interface CollisionContext {
}
