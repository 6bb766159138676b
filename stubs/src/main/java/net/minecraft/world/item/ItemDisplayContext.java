// Stand-in for Minecraft's ItemDisplayContext: where an item is being drawn.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    NONE, THIRD_PERSON_LEFT_HAND, THIRD_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND, FIRST_PERSON_RIGHT_HAND, HEAD, GUI, GROUND, FIXED
}
