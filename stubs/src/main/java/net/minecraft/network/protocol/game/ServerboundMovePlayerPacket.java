// Stand-in for Minecraft's ServerboundMovePlayerPacket (with the sneak of its player-command packet): where the client's player is, looks and whether it sneaks.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundMovePlayerPacket(double x, double y, double z, float yRot, float xRot, boolean shiftKeyDown)
        implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener listener) { listener.handleMovePlayer(this); }
}
