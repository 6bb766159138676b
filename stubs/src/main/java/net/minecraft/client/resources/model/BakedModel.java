// Stand-in for Minecraft's BakedModel: a model ready to draw (here, only its identity).
package net.minecraft.client.resources.model;

public interface BakedModel {
}
