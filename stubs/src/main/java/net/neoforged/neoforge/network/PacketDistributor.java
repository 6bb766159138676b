// Stand-in for NeoForge's PacketDistributor: sends payloads, each through its codec, to a player or the server.
package net.neoforged.neoforge.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    /** Where a client's encoded payloads go; set by the client when it joins a server. */
    public static volatile Consumer<byte[]> toServer = bytes -> {
        throw new IllegalStateException("Cannot send serverbound payloads: no connection to a server");
    };

    /** Encodes on this side and hands the player's connection what its client decodes. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(player, payload);
        for (CustomPacketPayload p : payloads) send(player, p);
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        // Encodes and decodes at once in this process, so the connection gets a decoded copy;
        // NeoForge sends the bytes over the network.
        player.connection.send(NetworkRegistry.decode(NetworkRegistry.encode(payload, PacketFlow.CLIENTBOUND), PacketFlow.CLIENTBOUND));
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        toServer.accept(NetworkRegistry.encode(payload, PacketFlow.SERVERBOUND));
        for (CustomPacketPayload p : payloads) toServer.accept(NetworkRegistry.encode(p, PacketFlow.SERVERBOUND));
    }

    /** The server's end of a client link: decodes a payload from {@code player} and runs its handler on the server thread. */
    public static void receiveOnServer(ServerPlayer player, byte[] bytes) {
        CustomPacketPayload payload = NetworkRegistry.decode(bytes, PacketFlow.SERVERBOUND);
        Consumer<Object> watcher = player.connection.watcher;
        if (watcher != null) watcher.accept(payload);
        NetworkRegistry.handle(payload, PacketFlow.SERVERBOUND, player, player.server::execute);
    }
}
