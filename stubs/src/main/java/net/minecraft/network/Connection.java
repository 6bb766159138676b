// Stand-in for Minecraft's Connection: one TCP link between a client and a server, carrying game packets and mod payloads as bytes both ways.
package net.minecraft.network;

import com.mojang.authlib.GameProfile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.GameProtocols;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.slf4j.LoggerFactory;

/**
 * Each message is one frame: its length, then 0 and a payload's bytes (its id and its codec's output), or a game
 * packet's number and fields. The client's first frame is its profile. Frames are read on a thread of their own.
 */
public final class Connection {
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    /** The side this end receives as: payloads from the server are decoded here, those from a client go on as bytes. */
    private final PacketFlow receiving;
    private volatile boolean closed;

    public Connection(Socket socket, PacketFlow receiving) throws IOException {
        this.socket = socket;
        this.receiving = receiving;
        socket.setTcpNoDelay(true);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    /** A client's link to the server at {@code host:port}, introduced as {@code profile}. */
    public static Connection connect(String host, int port, GameProfile profile) throws IOException {
        // The profile goes as the first frame, in place of the game's handshake and login
        // exchange.
        Connection c = new Connection(new Socket(host, port), PacketFlow.CLIENTBOUND);
        RegistryFriendlyByteBuf hello = new RegistryFriendlyByteBuf();
        hello.writeUUID(profile.getId());
        hello.writeUtf(profile.getName());
        c.write(hello.readableArray());
        return c;
    }

    /** The server's end: the profile the client introduced itself with. */
    public GameProfile readProfile() throws IOException {
        RegistryFriendlyByteBuf hello = new RegistryFriendlyByteBuf(read());
        return new GameProfile(hello.readUUID(), hello.readUtf());
    }

    /** Sends a packet, a payload, or a payload's bytes (from the client's {@code PacketDistributor}). */
    public void send(Object message) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        if (message instanceof Packet<?> packet) {
            GameProtocols.encode(buf, packet);
        } else {
            buf.writeVarInt(0);
            buf.writeBytes(message instanceof CustomPacketPayload p ? NetworkRegistry.encode(p, PacketFlow.CLIENTBOUND) : (byte[]) message);
        }
        try {
            write(buf.readableArray());
        } catch (IOException e) {
            close();
        }
    }

    private synchronized void write(byte[] frame) throws IOException {
        if (closed) return;
        // The length goes as a four-byte int here, while the game's protocol prefixes each frame
        // with a VarInt.
        out.writeInt(frame.length);
        out.write(frame);
        out.flush();
    }

    private byte[] read() throws IOException {
        int length = in.readInt();
        if (length < 0 || length > NetworkRegistry.MAX_CLIENTBOUND + 64) throw new IOException("Bad frame length " + length);
        return in.readNBytes(length);
    }

    /**
     * Reads frames until the link closes, handing each message over on the reading thread: a packet, a payload
     * (decoded on the client) or a payload's bytes (on the server). Then {@code onClose} runs.
     */
    public void start(String name, Consumer<Object> receiver, Runnable onClose) {
        Thread reader = new Thread(() -> {
            try {
                while (!closed) {
                    RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(read());
                    int number = buf.readVarInt();
                    if (number != 0) receiver.accept(GameProtocols.decode(buf, number));
                    else if (receiving == PacketFlow.CLIENTBOUND) receiver.accept(NetworkRegistry.decode(buf.readableArray(), receiving));
                    else receiver.accept(buf.readableArray());
                }
            } catch (EOFException e) {
                // the other end left
            } catch (IOException | RuntimeException e) {
                if (!closed) LoggerFactory.getLogger(Connection.class).warn("Connection {} failed", name, e);
            } finally {
                close();
                onClose.run();
            }
        }, "Connection " + name);
        reader.setDaemon(true);
        reader.start();
    }

    public void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
            // already gone
        }
    }
}
