// Stand-in for Minecraft's Packet: a message handled by a listener on the receiving side.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    void handle(T listener);
}
