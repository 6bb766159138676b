/*
 * Checks every network payload against the registry that encodes and decodes it, using the same
 * flows the game uses. The first test builds one instance of each payload per direction. It
 * asserts that their type ids match the registry's entries exactly, round-trips each one, and then
 * reads back a few decoded fields. The second test checks three kinds of refusal: writes past a
 * bound fail with EncoderException, a payload encoded in a direction it is not registered for
 * fails with IllegalStateException, and content the encoder lets through but that breaks a bound
 * or does not add up fails on decode with DecoderException. Settings out of range are the
 * exception: they are clamped on arrival, not refused.
 */
package com.torrivio.cartridge.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torrivio.cartridge.ModBoot;
import com.torrivio.cartridge.config.ServerSettings;
import com.torrivio.cartridge.netplay.GameKey;
import com.torrivio.cartridge.netplay.Segment;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Every payload through its registered codec, as the game sends it, and the bounds the codecs keep. */
class PayloadCodecsTest {
    /**
     * Shared keys used across many payloads: one built from a block position, one from a random
     * UUID.
     */
    private static final GameKey CONSOLE = GameKey.console(new BlockPos(12, -60, 7));
    private static final GameKey HANDHELD = GameKey.handheld(UUID.randomUUID());
    private static final UUID PLAYER = UUID.randomUUID();
    /**
     * Forty hex characters, the length of a SHA-1 hex digest; the second test shows that one more
     * character is refused on write.
     */
    private static final String SHA1 = "0123456789abcdef0123456789abcdef01234567";

    @BeforeAll
    static void boot() {
        ModBoot.boot();
    }

    /** Encodes, decodes, and checks the decoded payload encodes to the same bytes. */
    private static <T extends CustomPacketPayload> T roundTrip(T payload, PacketFlow flow) {
        // Encoding a second time and comparing bytes checks that every field survived, without
        // relying on how the payload classes define equals.
        byte[] bytes = NetworkRegistry.encode(payload, flow);
        @SuppressWarnings("unchecked")
        T back = (T) NetworkRegistry.decode(bytes, flow);
        assertEquals(payload.getClass(), back.getClass());
        // The message is the payload's type id, so a failure names the payload that broke.
        assertArrayEquals(bytes, NetworkRegistry.encode(back, flow), payload.type().id().toString());
        return back;
    }

    @Test
    void everyPayloadRoundTripsWithinTheGamesPacketLimits() {
        ServerSettings settings = new ServerSettings();
        // A value inside the allowed range, so it should come back unchanged; it is checked after
        // the round trip.
        settings.cableRange = 20;
        List<CustomPacketPayload> serverbound = List.of(
                new LinkRequestPayload(PLAYER),
                new LeavePlayModePayload(HANDHELD),
                new RomUploadStartPayload(RomUploadStartPayload.KIND_ROM, "nes", "Game (E).nes", "Game", 40976, SHA1),
                new RomUploadChunkPayload(24576, new byte[RomUploadChunkPayload.MAX_CHUNK]),
                RomUploadCancelPayload.INSTANCE,
                new RomRequestPayload(0, SHA1),
                new RomAckPayload(SHA1, 131072),
                new SessionJoinPayload(CONSOLE, -7, "fceumm", 60.0988),
                new SessionLeavePayload(CONSOLE, 3),
                new InputFramesPayload(CONSOLE, 3, 1, 500, new int[] {0, 0x10, 0x1FFFF}),
                new ChecksumPayload(HANDHELD, 3, 900, 0xDEADBEEFCAFEL),
                // the largest serverbound payload the mod sends still fits the game's limit
                new StateUploadPayload(CONSOLE, 3, 9, 600, 90000, 24576, new byte[StateUploadPayload.MAX_CHUNK], new byte[6144]),
                new SessionPingPayload(CONSOLE, 3, 77, 120),
                new SramUploadPayload(HANDHELD, 3, 32768, 0, new byte[SramUploadPayload.MAX_CHUNK]),
                SaveExportPayload.INSTANCE,
                new SaveImportPayload(8192, 0, new byte[] {1, 2, 3}));
        List<CustomPacketPayload> clientbound = List.of(
                new ServerSettingsPayload(settings),
                new EnterPlayModePayload(CONSOLE, 2),
                new RomUploadStatusPayload(RomUploadStatusPayload.REJECTED, 0,
                        Component.translatable("cartridge_mod.writer.error.too_big", 64)),
                new RomDataPayload(0, SHA1, 262144, 131072, new byte[RomDataPayload.MAX_CHUNK]),
                new RomListPayload(true, List.of(SHA1, SHA1.replace('0', 'f')), List.of()),
                new SessionInputsPayload(CONSOLE, 3, 812.5, List.of(new Segment(0, 700, new int[] {1, 2}),
                        new Segment(3, 701, new int[] {0x20000})), new int[] {705}, new int[] {1}),
                // the largest clientbound payload the mod sends still fits the game's limit
                new SessionSyncPayload(CONSOLE, 3, 700, 2000000, 0, new byte[SessionSyncPayload.MAX_CHUNK], new byte[128 * 1024]),
                new SessionStatePayload(CONSOLE, 3, 1, 812.5, 2, new UUID[] {PLAYER, null}, new int[] {0, 40},
                        new int[] {30, 0}, null),
                new StateRequestPayload(HANDHELD, 3, 9),
                new SessionPongPayload(CONSOLE, 3, 77, 812.25),
                new CoreMismatchPayload(CONSOLE, 3),
                new SessionLoadPayload(CONSOLE, 3, 700, 300000, 0, new byte[SessionLoadPayload.MAX_CHUNK]),
                SaveFilePayload.message(SaveFilePayload.FAILED, Component.literal("no")));

        // Collects the type id of every payload built above, across both directions.
        Set<ResourceLocation> covered = Stream.concat(serverbound.stream(), clientbound.stream())
                .map(p -> p.type().id()).collect(Collectors.toSet());
        // The covered ids must equal the registry's ids exactly, so registering a new payload
        // without adding an instance here makes this fail.
        assertEquals(NetworkRegistry.entries().stream().map(e -> e.type().id()).collect(Collectors.toSet()), covered);
        // Each payload is encoded and decoded in the direction it travels, since the registry
        // checks the flow.
        serverbound.forEach(p -> roundTrip(p, PacketFlow.SERVERBOUND));
        clientbound.forEach(p -> roundTrip(p, PacketFlow.CLIENTBOUND));

        // what the player reads arrives translated, and the settings arrive whole
        RomUploadStatusPayload status = roundTrip((RomUploadStatusPayload) clientbound.get(2), PacketFlow.CLIENTBOUND);
        // The decoded component resolves its translation key with the argument 64 into English
        // text, so this check depends on that language text being available.
        assertEquals("The file is too big (at most 64 MB).", status.message().getString());
        assertEquals(20, roundTrip((ServerSettingsPayload) clientbound.get(0), PacketFlow.CLIENTBOUND).settings().cableRange);
        // Index 7 is the SessionStatePayload, which was built with holders {PLAYER, null} and a
        // null source.
        SessionStatePayload state = roundTrip((SessionStatePayload) clientbound.get(7), PacketFlow.CLIENTBOUND);
        assertEquals(PLAYER, state.holder(0));
        // A null holder slot survives the wire as null, not as some default UUID.
        assertNull(state.holder(1));
        assertNull(state.source());
    }

    @Test
    void oversizedOrMalformedPayloadsAreRefused() {
        // bounded writes
        assertThrows(EncoderException.class, () -> NetworkRegistry.encode(
                new RomDataPayload(0, SHA1, 1, 0, new byte[RomDataPayload.MAX_CHUNK + 1]), PacketFlow.CLIENTBOUND));
        // A 41-character hash is longer than a digest and is refused on write.
        assertThrows(EncoderException.class, () -> NetworkRegistry.encode(
                new RomAckPayload(SHA1 + "0", 0), PacketFlow.SERVERBOUND));
        // a payload sent the wrong way is not on the wire at all
        assertThrows(IllegalStateException.class, () -> NetworkRegistry.encode(
                new RomAckPayload(SHA1, 0), PacketFlow.CLIENTBOUND));
        // bounded reads: a peer cannot make the receiver allocate without limit or accept nonsense
        for (CustomPacketPayload bad : List.of(
                new InputFramesPayload(CONSOLE, 1, 0, 0, new int[InputFramesPayload.MAX_FRAMES + 1]),
                new StateUploadPayload(CONSOLE, 1, 1, 0, 1, 0, new byte[StateUploadPayload.MAX_CHUNK + 1], new byte[0]))) {
            // The encoder lets one frame or one byte past the maximum through, so the decoder must
            // be the side that enforces the limit.
            byte[] bytes = NetworkRegistry.encode(bad, PacketFlow.SERVERBOUND);
            // The assertion is on decode, because the limit is checked where the bytes are
            // received.
            assertThrows(DecoderException.class, () -> NetworkRegistry.decode(bytes, PacketFlow.SERVERBOUND));
        }
        // Four clientbound shapes that must not decode: two frame numbers against one value, a
        // segment on port 4, five holder slots, and a sync blob one byte past the 128 KiB accepted
        // in the first test.
        for (CustomPacketPayload bad : List.of(
                new SessionInputsPayload(CONSOLE, 1, 0, List.of(), new int[] {1, 2}, new int[] {1}),
                new SessionInputsPayload(CONSOLE, 1, 0, List.of(new Segment(4, 0, new int[0])), new int[0], new int[0]),
                new SessionStatePayload(CONSOLE, 1, 0, 0, 0, new UUID[5], new int[5], new int[5], null),
                new SessionSyncPayload(CONSOLE, 1, 0, 1, 0, new byte[0], new byte[128 * 1024 + 1]))) {
            byte[] bytes = NetworkRegistry.encode(bad, PacketFlow.CLIENTBOUND);
            assertThrows(DecoderException.class, () -> NetworkRegistry.decode(bytes, PacketFlow.CLIENTBOUND));
        }
        // settings are clamped on arrival
        ServerSettings wild = new ServerSettings();
        // Both values are out of range, one far above the maximum and one below the minimum.
        wild.cableRange = 1000;
        wild.rollbackFrames = -5;
        // This goes through roundTripClamped rather than roundTrip, because re-encoding the
        // clamped settings would not reproduce the bytes that carried 1000 and -5.
        ServerSettings got = roundTripClamped(wild);
        // The out-of-range values come back at the nearest bound, not refused.
        assertEquals(ServerSettings.CABLE_MAX, got.cableRange);
        assertEquals(ServerSettings.ROLLBACK_MIN, got.rollbackFrames);
    }

    private static ServerSettings roundTripClamped(ServerSettings settings) {
        byte[] bytes = NetworkRegistry.encode(new ServerSettingsPayload(settings), PacketFlow.CLIENTBOUND);
        return ((ServerSettingsPayload) NetworkRegistry.decode(bytes, PacketFlow.CLIENTBOUND)).settings();
    }
}
