// Stand-in for Minecraft's ClientGamePacketListener: the client's side of the game connection.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/**
 * Declares only these handlers; Minecraft's listener has one for every clientbound game packet.
 */
public interface ClientGamePacketListener extends PacketListener {
    void handleBlockEntityData(ClientboundBlockEntityDataPacket packet);
    void handleBlockUpdate(ClientboundBlockUpdatePacket packet);
    void handleContainerContent(ClientboundContainerSetContentPacket packet);
    void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet);
    void handleContainerSetData(ClientboundContainerSetDataPacket packet);
    void handleContainerClose(ClientboundContainerClosePacket packet);
    void handleOpenScreen(ClientboundOpenScreenPacket packet);
    void handleSystemChat(ClientboundSystemChatPacket packet);
    void handleMovePlayer(ClientboundPlayerPositionPacket packet);
    void handlePlayerInfoUpdate(ClientboundPlayerInfoUpdatePacket packet);
    void handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket packet);
    void handleTeleportEntity(ClientboundTeleportEntityPacket packet);
    void handleSetEquipment(ClientboundSetEquipmentPacket packet);
}
