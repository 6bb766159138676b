// Stand-in for Minecraft's ServerConnectionListener: lets clients join the server over TCP (a world opened to LAN).
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.LoggerFactory;

public class ServerConnectionListener {
    private final MinecraftServer server;
    private ServerSocket socket;

    public ServerConnectionListener(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Listens on {@code address:port} (port 0: any free one); answers the port. Each client that connects is let in
     * as a player on the server thread; what it sends is handled there, in order.
     */
    public int startTcpServerListener(InetAddress address, int port) throws IOException {
        socket = new ServerSocket(port, 8, address);
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    accept(socket.accept());
                } catch (IOException e) {
                    if (!socket.isClosed()) LoggerFactory.getLogger(ServerConnectionListener.class).warn("Accepting a client failed", e);
                }
            }
        }, "Server connections");
        acceptor.setDaemon(true);
        acceptor.start();
        return socket.getLocalPort();
    }

    @SuppressWarnings("unchecked")
    private void accept(Socket client) throws IOException {
        Connection connection = new Connection(client, PacketFlow.SERVERBOUND);
        // The profile is read straight from the socket, where Minecraft only reaches play after
        // its handshake, login and configuration phases.
        GameProfile profile = connection.readProfile();
        server.execute(() -> {
            ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
            player.connection.setClient(connection::send);
            player.connection.onDisconnect = connection::close;
            server.getPlayerList().placeNewPlayer(player);
            // Each incoming message is queued onto the server thread before it is handled, where
            // Minecraft decodes on network threads and its handlers requeue themselves.
            connection.start(profile.getName(), message -> server.execute(() -> {
                if (player.hasDisconnected()) return;
                if (message instanceof byte[] payload) PacketDistributor.receiveOnServer(player, payload);
                else ((Packet<ServerGamePacketListener>) message).handle(player.connection);
            }), () -> server.execute(player.connection::disconnect));
        });
    }

    public void stop() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
