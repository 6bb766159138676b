// Stand-in for Minecraft's ServerboundUseItemPacket: a right-click with an item into the air.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

public record ServerboundUseItemPacket(InteractionHand hand, int sequence, float yRot, float xRot)
        implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener listener) { listener.handleUseItem(this); }
}
