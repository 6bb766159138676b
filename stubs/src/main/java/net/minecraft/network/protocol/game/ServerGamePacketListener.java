// Stand-in for Minecraft's ServerGamePacketListener: the server's side of the game connection.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/**
 * Only these handlers; Minecraft's listener has one per serverbound game packet.
 */
public interface ServerGamePacketListener extends PacketListener {
    void handleSetCarriedItem(ServerboundSetCarriedItemPacket packet);

    void handleContainerClick(ServerboundContainerClickPacket packet);

    void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet);

    void handleContainerClose(ServerboundContainerClosePacket packet);

    void handleUseItemOn(ServerboundUseItemOnPacket packet);

    void handleUseItem(ServerboundUseItemPacket packet);

    void handleMovePlayer(ServerboundMovePlayerPacket packet);

    void handleChatCommand(ServerboundChatCommandPacket packet);
}
