/*
 * Drives a linked pair of Pocketron sessions end to end: the host client, wrapped in PlaySetup,
 * opens its server on a port, and a SecondClient joins that port and takes text commands through
 * its ask method. The helpers build a Pocketron stack, press screen buttons by label and send a
 * link request through the held menu. With them the test checks, in order, decline, accept, a
 * replayed accept, both halves of one shared game, matching checksums, unlink, and the link ending
 * once the players move too far apart. Every wait goes through tickUntil, which advances server
 * and client while it polls and bounds the wait.
 */
package com.torrivio.cartridge.client;

import static org.junit.jupiter.api.Assertions.*;

import com.torrivio.cartridge.block.Hands;
import com.torrivio.cartridge.item.CartridgeComponents;
import com.torrivio.cartridge.item.CartridgeItems;
import com.torrivio.cartridge.item.HandheldItem;
import com.torrivio.cartridge.item.HandheldLink;
import com.torrivio.cartridge.net.ChecksumPayload;
import com.torrivio.cartridge.rom.GameBoyTestRom;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.gui.components.Button;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** J11: two players in two JVMs link their Pocketrons with a cable and play one gb_link session, each their half. */
class PocketronLinkTest {
    /**
     * Slots run cart, an empty middle slot, then a link cable only when cable is true; in the test
     * only the host's Pocketron has a cable, and the link still forms.
     */
    private static ItemStack pocketron(ItemStack cart, boolean cable) {
        ItemStack stack = new ItemStack(CartridgeItems.POCKETRON.get());
        CartridgeComponents.setContents(stack, List.of(cart, ItemStack.EMPTY,
                cable ? new ItemStack(CartridgeItems.LINK_CABLE.get()) : ItemStack.EMPTY));
        return stack;
    }

    private static void press(PlaySetup s, String label) {
        // Iterating over a copy keeps the loop apart from any change the press makes to the
        // screen's widgets; two rounds after the press let server and client answer before the
        // next step.
        for (var c : List.copyOf(s.mc.screen.children())) {
            if (c instanceof Button b && b.getMessage().getString().equals(label)) {
                b.onPress();
                s.tick(2);
                return;
            }
        }
        // Reached only when no button label matches exactly; the message names the screen that was
        // open.
        throw new AssertionError("no " + label + " on " + s.mc.screen);
    }

    /** Link... in the menu, then the other player's name: Bob is asked; answers his chat line's commands. */
    private static String[] ask(PlaySetup s, SecondClient bob) {
        // The held menu's Link... button leads to a screen listing the other players, and pressing
        // a name there sends the request to that player.
        Hands.openHeldMenu(s.game);
        press(s, "Link...");
        // Every child is cast to Button, so the list screen must hold only buttons; two rows means
        // the one other player plus a back button.
        List<String> rows = s.mc.screen.children().stream().map(c -> ((Button) c).getMessage().getString()).toList();
        assertEquals("Bob", rows.get(0), "LinkScreen lists the other player");
        assertEquals(2, rows.size(), "and a back button: " + rows);
        press(s, "Bob");
        // Polls the second client's latest chat line while the host keeps ticking, for up to 5
        // seconds.
        assertTrue(s.tickUntil(() -> bob.ask("chat").startsWith("Player wants to link Pocketrons."), 5000), bob.ask("chat"));
        // The second client's chat answer joins the text and its click commands with " | ", so
        // index 1 is the accept command and index 2 the decline command, as the test uses them.
        String[] line = bob.ask("chat").split(" \\| ");
        assertEquals("Player wants to link Pocketrons. [Accept] [Decline]", line[0]);
        return line;
    }

    /**
     * Text of the newest message the server sent this player.
     */
    private static String last(ServerPlayer player) {
        return player.messages().get(player.messages().size() - 1).text().getString();
    }

    /**
     * Null while the stack has no link component; the test reads that as not linked.
     */
    private static HandheldLink link(ItemStack stack) {
        return CartridgeComponents.HANDHELD_LINK.get(stack);
    }

    @Test
    void linkPlayBothHalvesThenUnlinkAndSnapOutOfRange() throws Exception {
        try (PlaySetup s = PlaySetup.start("pocketron-link")) {
            // The returned port is where the second client connects.
            int port = s.game.server.publishServer(0);
            try (SecondClient bob = new SecondClient(port, "Bob")) {
                // Up to 60 seconds for the second client to start and log in.
                assertTrue(s.tickUntil(() -> s.game.server.getPlayerList().getPlayer(bob.id) != null, 60_000), "Bob joined");
                ServerPlayer me = s.game.player(), bobs = s.game.server.getPlayerList().getPlayer(bob.id);
                s.hold(pocketron(s.burn(GameBoyTestRom.build(), "Left"), true));
                // Set on the server side directly, while the host's stack goes through hold, which
                // also ticks once.
                bobs.setItemInHand(InteractionHand.MAIN_HAND, pocketron(s.burn(GameBoyTestRom.withBattery(), "Right"), false));
                // The players stand three blocks apart, within the cable's reach; moving to x 30.5
                // later breaks the link.
                s.mc.player.setPos(0.5, 64, 0.5);
                bob.ask("pos 3.5 64 0.5");
                // Bob's Pocketron gets its state the way any does: he opens its menu once.
                bob.ask("sneak true");
                // A tick between sneaking and using lets the server see the sneak first, so the
                // use opens the menu.
                s.tick(2);
                bob.ask("useitem");
                assertTrue(s.tickUntil(() -> bob.ask("screen").startsWith("ConsoleScreen"), 5000));
                bob.ask("close");
                bob.ask("sneak false");
                // A non-null state on the server's copy shows the Pocketron now has the state a
                // link needs.
                assertTrue(s.tickUntil(() -> HandheldItem.state(bobs.getMainHandItem()) != null, 5000));

                // Decline: the asker is told.
                bob.ask("command " + ask(s, bob)[2]);
                // Declining messages the asker and writes no link onto the asker's stack.
                assertTrue(s.tickUntil(() -> last(me).equals("Bob declined the link."), 5000), last(me));
                assertNull(link(me.getMainHandItem()));

                // Accept: both Pocketrons carry one link; each player opens the game and sees their own half.
                String accept = ask(s, bob)[1];
                // Kept in a variable because the same command is sent a second time below.
                bob.ask("command " + accept);
                assertTrue(s.tickUntil(() -> link(bobs.getMainHandItem()) != null, 5000), "linked");
                assertEquals(link(me.getMainHandItem()).linkId(), link(bobs.getMainHandItem()).linkId());
                // Each side names its partner: the host's link names the second player, and the
                // second player's link names Player, the name PlaySetup.start gives the host.
                assertEquals(List.of("Bob", "Player"), List.of(link(me.getMainHandItem()).partnerName(), link(bobs.getMainHandItem()).partnerName()));
                // A request is answered once; a request id that is no number is refused.
                bob.ask("command " + accept);
                assertTrue(s.tickUntil(() -> last(bobs).equals("That link request has expired."), 5000), last(bobs));
                // Sent straight through the server's dispatcher as the second player; a result of
                // 0 shows the command did not succeed.
                assertEquals(0, s.game.server.getCommands().performPrefixedCommand(bobs.createCommandSourceStack(), "/cartridge_link accept later"));
                // Both players use the Pocketron in hand; awaitPlaying waits only on the host's
                // view.
                s.mc.gameMode.useItem(s.mc.player, InteractionHand.MAIN_HAND);
                bob.ask("useitem");
                ConsoleView view = s.awaitPlaying();
                assertNotNull(view.linkedCarts);
                // Twice the Game Boy's 160-pixel width at its 144 height, so both screens sit side
                // by side and each renderer maps half of the u range.
                assertEquals(List.of(320, 144), List.of(s.picture().width(), s.picture().height()));
                HandheldRenderer.Screen mine = HandheldRenderer.screen(s.mc.player.getMainHandItem());
                assertEquals(List.of(0f, 0.5f), List.of(mine.u0(), mine.u1()), "the left half is the asker's");
                // The second client reports state, picture size and u range; its own half is 0.5
                // to 1.0.
                assertTrue(s.tickUntil(() -> bob.ask("held").matches("PLAYING 320x144 .* u=0.5-1.0"), 30_000), bob.ask("held"));
                // One session: both games report the same checksums to the server.
                Map<Integer, Long> ours = new ConcurrentHashMap<>(), his = new ConcurrentHashMap<>();
                // Each watcher keeps only ChecksumPayloads for this game's key, stored by frame;
                // ConcurrentHashMap lets them be written while tickUntil reads.
                me.connection.watcher = m -> { if (m instanceof ChecksumPayload c && c.game().equals(view.key)) ours.put(c.frame(), c.checksum()); };
                bobs.connection.watcher = m -> { if (m instanceof ChecksumPayload c && c.game().equals(view.key)) his.put(c.frame(), c.checksum()); };
                // Waits until at least one frame has a checksum from both sides.
                assertTrue(s.tickUntil(() -> ours.keySet().stream().anyMatch(his::containsKey), 10_000), "checksums from both");
                // Only frames that both sides reported are compared; any difference fails with
                // that frame's number.
                ours.forEach((frame, sum) -> { if (his.containsKey(frame)) assertEquals(sum, his.get(frame), "frame " + frame); });

                // The menu of a linked Pocketron sees the pair's game running (HandheldContainer's game key).
                assertTrue(Hands.openHeldMenu(s.game).getMenu().running(), "running in the menu");

                // The Unlink button ends it for both.
                press(s, "Unlink");
                // The menu is still open from openHeldMenu; unlinking tells the second player in
                // chat and clears the link on both stacks.
                assertTrue(s.tickUntil(() -> bob.ask("chat").equals("Pocketrons unlinked."), 5000), bob.ask("chat"));
                assertEquals("Pocketrons unlinked.", last(me));
                assertNull(link(me.getMainHandItem()));
                assertNull(link(bobs.getMainHandItem()));
                // Closes that menu so the next ask opens it again.
                s.mc.screen.onClose();

                // Linked again, Bob walks off past the cable's reach: the cable comes out.
                bob.ask("command " + ask(s, bob)[1]);
                assertTrue(s.tickUntil(() -> link(me.getMainHandItem()) != null, 5000), "linked again");
                // Moves the second player 30 blocks from the host, past the cable's reach, after
                // which both are told the cable came out.
                bob.ask("pos 30.5 64 0.5");
                assertTrue(s.tickUntil(() -> link(me.getMainHandItem()) == null, 5000), "snapped");
                assertEquals("The link cable came out: too far apart.", last(me));
                assertTrue(s.tickUntil(() -> bob.ask("chat").equals("The link cable came out: too far apart."), 5000));
            }
        }
    }
}
