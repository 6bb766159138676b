package com.torrivio.cartridge.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.torrivio.cartridge.ModBoot;
import com.torrivio.cartridge.net.LinkRequestPayload;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** J11's answer: the asked player's clickable /cartridge_link accept|decline is parsed and reaches Handhelds. */
class LinkCommandTest {

    private static ServerPlayer join(MinecraftServer server, String name) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), name));
        server.getPlayerList().placeNewPlayer(player);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(CartridgeItems.POCKETRON.get()));
        return player;
    }

    /** Alice asks over the wire; answers the command Bob's chosen button runs. */
    private static String ask(ServerPlayer alice, ServerPlayer bob, int button) {
        PacketDistributor.receiveOnServer(alice,
                NetworkRegistry.encode(new LinkRequestPayload(bob.getUUID()), PacketFlow.SERVERBOUND));
        List<ServerPlayer.Message> seen = bob.messages();
        Component asked = seen.get(seen.size() - 1).text();
        assertEquals("Alice wants to link Pocketrons. [Accept] [Decline]", asked.getString());
        return ((Component) ((MutableComponent) asked).args()[button]).getStyle().getClickEvent().getValue();
    }

    private static String last(ServerPlayer player) {
        return player.messages().get(player.messages().size() - 1).text().getString();
    }

    @Test
    void declineAndAcceptReachHandhelds() throws Exception {
        MinecraftServer server = new MinecraftServer(ModBoot.boot().resolve("saves/link"));
        server.start();
        try {
            ServerPlayer alice = join(server, "Alice");
            ServerPlayer bob = join(server, "Bob");
            HandheldItem.setSlot(alice.getMainHandItem(), 2, new ItemStack(CartridgeItems.LINK_CABLE.get()));
            server.tickServer();

            String decline = ask(alice, bob, 2);
            assertTrue(decline.startsWith("/cartridge_link decline "), decline);
            server.getCommands().performPrefixedCommand(bob.createCommandSourceStack(), decline);
            assertEquals("Bob declined the link.", last(alice));
            assertFalse(CartridgeComponents.HANDHELD_LINK.has(bob.getMainHandItem()));

            String accept = ask(alice, bob, 1);
            assertEquals(0, server.getCommands().performPrefixedCommand(bob.createCommandSourceStack(),
                    "/cartridge_link accept later"));
            assertEquals(1, server.getCommands().performPrefixedCommand(bob.createCommandSourceStack(), accept));
            HandheldLink bobs = CartridgeComponents.HANDHELD_LINK.get(bob.getMainHandItem());
            HandheldLink alices = CartridgeComponents.HANDHELD_LINK.get(alice.getMainHandItem());
            assertEquals("Alice", bobs.partnerName());
            assertEquals("Bob", alices.partnerName());
            assertEquals(alices.linkId(), bobs.linkId());

            // a request is answered once
            server.getCommands().performPrefixedCommand(bob.createCommandSourceStack(), accept);
            assertEquals("That link request has expired.", last(bob));
        } finally {
            server.stopServer();
        }
    }
}
