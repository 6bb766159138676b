// Stand-in for Minecraft's PacketListener: the side that handles packets.
package net.minecraft.network;

/**
 * This declares no methods, unlike the game's PacketListener.
 */
public interface PacketListener {
}
