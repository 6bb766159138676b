// Stand-in for NeoForge's NetworkRegistry: the declared payloads, their wire form, and handing them to handlers.
package net.neoforged.neoforge.network.registration;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    /** The game's limits on one custom payload packet, in bytes. */
    public static final int MAX_CLIENTBOUND = 1048576;
    public static final int MAX_SERVERBOUND = 32767;

    public record Entry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, PacketFlow flow) {}

    private static final Map<ResourceLocation, Entry<?>> ENTRIES = new LinkedHashMap<>();

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, PacketFlow flow) {
        if (ENTRIES.putIfAbsent(type.id(), new Entry<>(type, codec, handler, flow)) != null)
            throw new IllegalStateException("Payload " + type.id() + " registered twice");
    }

    public static Collection<Entry<?>> entries() { return Collections.unmodifiableCollection(ENTRIES.values()); }

    private static Entry<?> entry(ResourceLocation id, PacketFlow flow) {
        Entry<?> entry = ENTRIES.get(id);
        if (entry == null || entry.flow() != flow) throw new IllegalStateException("Payload " + id + " is not registered " + flow);
        return entry;
    }

    /** The packet's bytes: the payload's id, then the payload through its codec; bounded as the game bounds them. */
    @SuppressWarnings("unchecked")
    public static byte[] encode(CustomPacketPayload payload, PacketFlow flow) {
        Entry<CustomPacketPayload> entry = (Entry<CustomPacketPayload>) entry(payload.type().id(), flow);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        buf.writeUtf(payload.type().id().toString());
        entry.codec().encode(buf, payload);
        int max = flow == PacketFlow.CLIENTBOUND ? MAX_CLIENTBOUND : MAX_SERVERBOUND;
        if (buf.readableBytes() > max)
            throw new EncoderException("Payload " + payload.type().id() + " may not be larger than " + max + " bytes, was " + buf.readableBytes());
        return buf.readableArray();
    }

    public static CustomPacketPayload decode(byte[] bytes, PacketFlow flow) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(bytes);
        Entry<?> entry = entry(ResourceLocation.parse(buf.readUtf()), flow);
        CustomPacketPayload payload = entry.codec().decode(buf);
        if (buf.isReadable())
            throw new DecoderException("Payload " + entry.type().id() + " was larger than expected, found " + buf.readableBytes() + " bytes extra");
        return payload;
    }

    /** Runs the payload's handler on the game thread, as the game does by default. */
    @SuppressWarnings("unchecked")
    public static void handle(CustomPacketPayload payload, PacketFlow flow, Player player, Executor gameThread) {
        Entry<CustomPacketPayload> entry = (Entry<CustomPacketPayload>) entry(payload.type().id(), flow);
        // Gives handlers only the player; NeoForge's context also offers connection(), flow(),
        // reply() and enqueueWork().
        IPayloadContext context = new IPayloadContext() {
            @Override public Player player() { return player; }
        };
        gameThread.execute(() -> entry.handler().handle(payload, context));
    }
}
