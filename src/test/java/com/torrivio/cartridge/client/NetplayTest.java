/*
 * Runs one server JVM with its own client and two more clients joined over LAN, and checks that
 * they play one console's session alike. A watcher on each server player's connection picks out
 * payloads about the watched game. It records checksums, syncs, pressed ports and the last session
 * state in shared maps, which the test thread polls through tickUntil. The Vortex Drive part
 * checks that presses cross between players, that checksums agree, and that a forced divergence
 * resyncs only Bob. The Pixelon 64 part checks four ports with three held and lockstep checksums.
 */
package com.torrivio.cartridge.client;

import static org.junit.jupiter.api.Assertions.*;

import com.torrivio.cartridge.block.CartridgeBlocks;
import com.torrivio.cartridge.block.ConsoleBlock;
import com.torrivio.cartridge.block.ConsoleLayout;
import com.torrivio.cartridge.block.ConsolePart;
import com.torrivio.cartridge.item.CartridgeItems;
import com.torrivio.cartridge.net.ChecksumPayload;
import com.torrivio.cartridge.net.SessionInputsPayload;
import com.torrivio.cartridge.net.SessionStatePayload;
import com.torrivio.cartridge.net.SessionSyncPayload;
import com.torrivio.cartridge.netplay.GameKey;
import com.torrivio.cartridge.netplay.Segment;
import com.torrivio.cartridge.rom.GenesisTestRom;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * J18: players in three JVMs (this one and two clients over LAN) share one console's session: rollback on the Vortex
 * Drive with a spectator, lockstep on the Pixelon 64's four ports.
 */
class NetplayTest {
    /** The game watched; what the server heard from each player and sent to it about that game. */
    private volatile GameKey game;
    /**
     * Per player, frame to checksum; sorted, so lastKey gives the newest frame and tailMap those
     * after a given one.
     */
    private final Map<UUID, NavigableMap<Integer, Long>> checks = new ConcurrentHashMap<>();
    /** Per receiving player: the ports whose pressed buttons reached it. */
    private final Map<UUID, Integer> pressedPorts = new ConcurrentHashMap<>();
    /**
     * Per player, the count of sync payloads at offset 0; a rise in this count is how a resync
     * shows.
     */
    private final Map<UUID, AtomicInteger> syncs = new ConcurrentHashMap<>();
    /**
     * The latest session state payload for the watched game.
     */
    private final AtomicReference<SessionStatePayload> state = new AtomicReference<>();

    /** Watches the game of the console just placed, from now on. */
    private void watchGame(PlaySetup s) {
        game = GameKey.console(s.console);
        pressedPorts.clear();
        // watch gives each player fresh checks and sync counters, and pressedPorts is cleared
        // above, so nothing from the previous game counts.
        s.game.server.getPlayerList().getPlayers().forEach(this::watch);
    }

    private void watch(ServerPlayer player) {
        UUID id = player.getUUID();
        checks.put(id, new ConcurrentSkipListMap<>());
        syncs.put(id, new AtomicInteger());
        player.connection.watcher = m -> {
            if (m instanceof ChecksumPayload c && c.game().equals(game)) checks.get(id).put(c.frame(), c.checksum());
            if (m instanceof SessionSyncPayload p && p.game().equals(game) && p.offset() == 0) syncs.get(id).incrementAndGet();
            if (m instanceof SessionStatePayload p && p.game().equals(game)) state.set(p);
            if (m instanceof SessionInputsPayload p && p.game().equals(game)) {
                // Each port with any nonzero button adds bit 1 << port, ORed in: ports 0 and 1
                // give 3, ports 0 to 2 give 7, the values the test waits for.
                for (Segment seg : p.segments())
                    if (Arrays.stream(seg.buttons()).anyMatch(b -> b != 0)) pressedPorts.merge(id, 1 << seg.port(), (a, b) -> a | b);
            }
        };
    }

    /** The control line that clicks {@code part} of the console at (x, 64, 0), as PlaySetup.click does. */
    private static String click(PlaySetup s, ConsolePart part) {
        ConsoleLayout layout = ((ConsoleBlock) s.game.level().getBlockState(s.console).getBlock()).layout();
        for (ConsoleLayout.Zone z : layout.zones()) {
            if (z.part() != part) continue;
            // (a + b) / 32 is the midpoint of the two bounds divided by 16, giving x along the
            // console and d as depth or height.
            double x = s.console.getX() + (z.x1() + z.x2()) / 32, d = (z.from() + z.to()) / 32;
            // Top zones are hit on the upper face at y 65 facing UP, front zones on the north face
            // at z 0 at height 64 + d.
            return "use " + s.console.getX() + " 64 0 " + (z.top() ? x + " 65 " + d + " UP" : x + " " + (64 + d) + " 0 NORTH");
        }
        // A part with no zone in the layout fails the test.
        throw new AssertionError(part);
    }

    /** The remote player plugs {@code pad} into {@code port} and takes it with an empty hand. */
    private static void takePad(PlaySetup s, SecondClient c, Item pad, ConsolePart port, int index) {
        ServerPlayer player = s.game.server.getPlayerList().getPlayer(c.id);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(pad));
        c.ask(click(s, port));
        // Each step waits up to 5000 for the server's console entity to show the change before
        // going on.
        assertTrue(s.tickUntil(() -> !s.entity().padItem(index).isEmpty(), 5000), c.name + " plugs in");
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        c.ask(click(s, port));
        assertTrue(s.tickUntil(() -> c.id.equals(s.entity().holder(index)), 5000), c.name + " holds port " + (index + 1));
    }

    private static void awaitPlaying(PlaySetup s, SecondClient c) {
        String pos = s.console.getX() + " 64 0";
        // The failure message repeats the view so its current state shows.
        assertTrue(s.tickUntil(() -> c.ask("view " + pos).startsWith("PLAYING"), 30_000), c.name + ": " + c.ask("view " + pos));
    }

    private int last(UUID player) {
        // -1 when no checksum has arrived yet for that player.
        return checks.get(player).isEmpty() ? -1 : checks.get(player).lastKey();
    }

    /** Frames reported by {@code a} and {@code b} after {@code from}; fails on any that differ. */
    private int agreeing(UUID a, UUID b, int from) {
        int same = 0;
        for (var e : checks.get(a).tailMap(from, false).entrySet()) {
            Long other = checks.get(b).get(e.getKey());
            // Frames that only one of the two reported are skipped, not counted.
            if (other == null) continue;
            assertEquals(e.getValue(), other, "checksum at frame " + e.getKey());
            same++;
        }
        return same;
    }

    @Test
    void twoPlayersOneSessionASpectatorFollowsAndThePixelon64LocksStep() throws Exception {
        try (PlaySetup s = PlaySetup.start("netplay")) {
            // The returned port is where both second clients connect.
            int port = s.game.server.publishServer(0);
            try (SecondClient bob = new SecondClient(port, "Bob"); SecondClient cat = new SecondClient(port, "Cat")) {
                assertTrue(s.tickUntil(() -> s.game.server.getPlayerList().getPlayers().size() == 3, 60_000), "both joined");
                UUID me = s.game.player().getUUID();

                // Rollback: Player holds port 1, Bob port 2; Cat watches from beside the TV.
                s.place(CartridgeBlocks.CONSOLE_VORTEX.get(), 0);
                watchGame(s);
                s.insert(s.burn(GenesisTestRom.build(), "Drive"));
                s.takePad(CartridgeItems.CONTROLLER_VORTEX.get());
                bob.ask("pos 0.5 64 -2.5");
                cat.ask("pos 2.5 64 -3.5");
                takePad(s, bob, CartridgeItems.CONTROLLER_VORTEX.get(), ConsolePart.PORT_2, 1);
                s.click(ConsolePart.POWER);
                s.awaitPlaying();
                // Bob's client sees the console powered with the same boot id as the server.
                assertEquals("cartridge_mod:console_vortex powered=true boot=" + s.entity().bootId(), bob.ask("block 0 64 0"));
                awaitPlaying(s, bob);
                awaitPlaying(s, cat);

                // Each holds Start on their own pad; each press reaches the other's game, and everyone's checksums agree.
                assertTrue(PlayMode.onKey(GLFW.GLFW_KEY_ENTER, 28, GLFW.GLFW_PRESS));
                assertEquals("true", bob.ask("key " + GLFW.GLFW_KEY_ENTER + " " + GLFW.GLFW_PRESS));
                // 3 is ports 0 and 1; Cat, who holds no port, must still receive both players'
                // presses.
                assertTrue(s.tickUntil(() -> pressedPorts.getOrDefault(bob.id, 0) == 3 && pressedPorts.getOrDefault(me, 0) == 3
                        && pressedPorts.getOrDefault(cat.id, 0) == 3, 10_000), "inputs reached: " + pressedPorts);
                int pressed = last(me);
                // pressed is the newest frame before waiting; at least two later frames must match
                // for each pair.
                assertTrue(s.tickUntil(() -> agreeing(me, bob.id, pressed) >= 2 && agreeing(me, cat.id, pressed) >= 2, 15_000),
                        "checksums after the presses: " + checks);

                // Bob's game goes its own way: the server resyncs him from a fresh state and he agrees again.
                int frame = last(me), bobSyncs = syncs.get(bob.id).get(), catSyncs = syncs.get(cat.id).get();
                // The frame sent is the newest one the test player reported.
                bob.ask("checksum 0 64 0 " + frame + " 1");
                // Bob's sync count must rise past its value from before the divergence.
                assertTrue(s.tickUntil(() -> syncs.get(bob.id).get() > bobSyncs, 10_000), "Bob resynced");
                awaitPlaying(s, bob);
                assertTrue(s.tickUntil(() -> agreeing(me, bob.id, frame) >= 2, 15_000), "agrees after the resync");
                assertEquals(catSyncs, syncs.get(cat.id).get(), "Cat was left alone");
                assertTrue(PlayMode.onKey(GLFW.GLFW_KEY_ENTER, 28, GLFW.GLFW_RELEASE));
                // The Vortex is powered off before the next console.
                s.click(ConsolePart.POWER);

                // Lockstep: the Pixelon 64 with three of its four ports held.
                s.place(CartridgeBlocks.CONSOLE_64.get(), 8);
                watchGame(s);
                s.insert(s.burn(PlayOnTvTest.n64Rom(), "Sixty-four"));
                s.takePad(CartridgeItems.CONTROLLER_64.get());
                bob.ask("pos 8.5 64 -2.5");
                cat.ask("pos 10.5 64 -2.5");
                takePad(s, bob, CartridgeItems.CONTROLLER_64.get(), ConsolePart.PORT_2, 1);
                takePad(s, cat, CartridgeItems.CONTROLLER_64.get(), ConsolePart.PORT_3, 2);
                s.click(ConsolePart.POWER);
                s.awaitPlaying();
                awaitPlaying(s, bob);
                awaitPlaying(s, cat);
                assertTrue(s.tickUntil(() -> {
                    SessionStatePayload st = state.get();
                    // Port 4 stays unheld, so its holder is null and the list must match in port
                    // order.
                    return st.ports() == 4 && Arrays.asList(st.holders()).equals(Arrays.asList(me, bob.id, cat.id, null));
                }, 10_000), "four ports, three held: " + Arrays.toString(state.get().holders()));
                int before = last(me);
                assertTrue(PlayMode.onKey(GLFW.GLFW_KEY_ENTER, 28, GLFW.GLFW_PRESS));
                bob.ask("key " + GLFW.GLFW_KEY_ENTER + " " + GLFW.GLFW_PRESS);
                cat.ask("key " + GLFW.GLFW_KEY_ENTER + " " + GLFW.GLFW_PRESS);
                // 7 is ports 0, 1 and 2, and all three players must have received all of them.
                assertTrue(s.tickUntil(() -> List.of(me, bob.id, cat.id).stream().allMatch(p -> pressedPorts.getOrDefault(p, 0) == 7),
                        10_000), "inputs reached: " + pressedPorts);
                // Checksums must agree in lockstep just as in rollback, counting from the frame
                // before the presses.
                assertTrue(s.tickUntil(() -> agreeing(me, bob.id, before) >= 2 && agreeing(me, cat.id, before) >= 2, 15_000),
                        "lockstep checksums: " + checks);
                PlayMode.onKey(GLFW.GLFW_KEY_ENTER, 28, GLFW.GLFW_RELEASE);
            }
        }
    }
}
