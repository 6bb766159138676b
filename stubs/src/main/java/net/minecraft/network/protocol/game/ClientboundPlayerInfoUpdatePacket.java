// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket: a player joined the server; the client lists it (and sees it).
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerInfoUpdatePacket(GameProfile profile) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) { listener.handlePlayerInfoUpdate(this); }
}
