// Stand-in for Minecraft's ServerboundUseItemOnPacket: a right-click on a block.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Record accessors here; Minecraft's packet has getHand, getHitResult and getSequence.
 */
public record ServerboundUseItemOnPacket(InteractionHand hand, BlockHitResult hitResult, int sequence)
        implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener listener) { listener.handleUseItemOn(this); }
}
