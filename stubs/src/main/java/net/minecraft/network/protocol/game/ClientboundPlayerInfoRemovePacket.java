// Stand-in for Minecraft's ClientboundPlayerInfoRemovePacket: a player left the server.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerInfoRemovePacket(UUID profileId) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) { listener.handlePlayerInfoRemove(this); }
}
