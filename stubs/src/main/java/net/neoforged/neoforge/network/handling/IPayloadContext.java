// Stand-in for NeoForge's IPayloadContext: who sent a payload, which way it went, and the game thread.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The sender on the server; the client's own player on the client. */
    Player player();

    PacketFlow flow();

    /** Runs the task on the game thread. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
