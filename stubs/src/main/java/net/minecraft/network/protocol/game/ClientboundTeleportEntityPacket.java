// Stand-in for Minecraft's ClientboundTeleportEntityPacket: where another player now is and where it looks.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;

public record ClientboundTeleportEntityPacket(UUID id, double x, double y, double z, float yRot, float xRot)
        implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) { listener.handleTeleportEntity(this); }
}
