// Stand-in for Minecraft's GameRules: a new world's rules (the defaults).
package net.minecraft.world.level;

public class GameRules {
}
