/*
 * Checks that the mod loads in a single-player game and registers everything. The first test
 * starts a world, counts the registry entries and network payloads in the cartridge_mod namespace,
 * and checks the link command tree. It then looks for the block entity renderers and the config
 * screen factory, and reads the written config files. The second test starts and stops one world
 * and then starts a second in the same JVM. Around the second start it wraps
 * CartridgeNetwork.onRomList, so the ROM lists sent to the client are recorded and still passed
 * on.
 */
package com.torrivio.cartridge.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.tree.CommandNode;
import com.torrivio.cartridge.ModBoot;
import com.torrivio.cartridge.blockentity.CartridgeBlockEntities;
import com.torrivio.cartridge.net.RomListPayload;
import com.torrivio.cartridge.net.CartridgeNetwork;

import dev.isxander.yacl3.gui.YACLScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.main.SinglePlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.PacketFlow;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** J1 and the start: the loader constructs the mod in a single-player game, which registers everything. */
class ModLoadTest {

    private static long own(Registry<?> registry) {
        // Counts only ids in the cartridge_mod namespace, so entries from the game itself or other
        // mods are left out.
        return registry.keySet().stream().filter(id -> id.getNamespace().equals("cartridge_mod")).count();
    }

    private static long payloads(PacketFlow flow) {
        // Counts registered payload types of one direction whose id is in the cartridge_mod
        // namespace.
        return NetworkRegistry.entries().stream()
                .filter(e -> e.flow() == flow && e.type().id().getNamespace().equals("cartridge_mod")).count();
    }

    @Test
    void modLoadsInSinglePlayer() throws Exception {
        Path gameDir = ModBoot.boot();
        SinglePlayer game = SinglePlayer.start(gameDir, "load", "Player");
        try {
            // Exact counts, so registering one entry more or less in any of these registries fails
            // the test.
            assertEquals(9, own(BuiltInRegistries.BLOCK));
            assertEquals(25, own(BuiltInRegistries.ITEM));
            assertEquals(3, own(BuiltInRegistries.BLOCK_ENTITY_TYPE));
            assertEquals(4, own(BuiltInRegistries.MENU));
            assertEquals(12, own(BuiltInRegistries.SOUND_EVENT));
            assertEquals(5, own(BuiltInRegistries.DATA_COMPONENT_TYPE));
            assertEquals(1, own(BuiltInRegistries.CREATIVE_MODE_TAB));
            assertEquals(16, payloads(PacketFlow.SERVERBOUND));
            assertEquals(13, payloads(PacketFlow.CLIENTBOUND));

            // If a child node is missing, getChild returns null and the test fails with a
            // NullPointerException rather than an assertion.
            CommandNode<CommandSourceStack> link = game.server.getCommands().getDispatcher().getRoot().getChild("cartridge_link");
            // A non-null command means the path cartridge_link accept request can run at that
            // node, and the same holds for decline on the next line.
            assertNotNull(link.getChild("accept").getChild("request").getCommand());
            assertNotNull(link.getChild("decline").getChild("request").getCommand());

            // Builds the renderer map the way the client does, from a context made with the
            // client's font.
            var renderers = BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context(game.client.font));
            assertTrue(renderers.containsKey(CartridgeBlockEntities.CONSOLE_8BIT.get()));
            assertTrue(renderers.containsKey(CartridgeBlockEntities.CRT_TV.get()));
            var mod = ModList.get().getModContainerById("cartridge_mod").orElseThrow();
            TitleScreen parent = new TitleScreen();
            // The mod's config screen factory must produce a YACL screen, built here with a title
            // screen as the parent.
            assertInstanceOf(YACLScreen.class, mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow()
                    .createScreen(mod, parent));

            // Starting the game wrote the server config, and it has a cable range of 16.
            String config = Files.readString(gameDir.resolve("config/cartridge_mod-server.json5"));
            assertTrue(config.contains("\"cableRange\": 16"), config);
            assertTrue(Files.exists(gameDir.resolve("config/cartridge_mod-client.json5")));
        } finally {
            game.stop();
        }
    }

    /** Start, stop, start again in one JVM: the second world starts clean and its player gets its own lists. */
    @Test
    void secondWorldStartsClean() {
        Path gameDir = ModBoot.boot();
        SinglePlayer first = SinglePlayer.start(gameDir, "first", "Player");
        first.stop();
        // After stop the client has no level and is back on the title screen.
        assertNull(first.client.level);
        assertInstanceOf(TitleScreen.class, first.client.screen);

        List<RomListPayload> lists = new ArrayList<>();
        // Keeps the current handler, so the wrapper below can forward each list to it and the
        // finally can put it back.
        Consumer<RomListPayload> client = CartridgeNetwork.onRomList;
        CartridgeNetwork.onRomList = list -> { lists.add(list); client.accept(list); };
        SinglePlayer second = SinglePlayer.start(gameDir, "second", "Player");
        try {
            assertNotNull(second.client.level);
            assertEquals(1, second.server.getPlayerList().getPlayers().size());
            // The new player must receive a list that replaces what the client had and adds
            // nothing. The recorded lists are printed if it does not.
            assertTrue(lists.stream().anyMatch(l -> l.replace() && l.added().isEmpty()), lists.toString());
        } finally {
            // Restored before the stop, so the recording handler does not stay set for later
            // tests.
            CartridgeNetwork.onRomList = client;
            second.stop();
        }
    }
}
