package com.torrivio.cartridge.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.tree.CommandNode;
import com.torrivio.cartridge.ModBoot;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** J1, server side: the loader constructs the mod, which registers its content and writes its server config. */
class ModLoadTest {

    private static long own(Registry<?> registry) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals("cartridge_mod")).count();
    }

    private static long payloads(PacketFlow flow) {
        return NetworkRegistry.entries().stream()
                .filter(e -> e.flow() == flow && e.type().id().getNamespace().equals("cartridge_mod")).count();
    }

    @Test
    void loaderRegistersServerSideContentAndWritesServerConfig() throws Exception {
        Path gameDir = ModBoot.boot();
        assertTrue(ModList.get().isLoaded("cartridge_mod"));

        assertEquals(9, own(BuiltInRegistries.BLOCK));
        assertEquals(25, own(BuiltInRegistries.ITEM));
        assertEquals(3, own(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        assertEquals(4, own(BuiltInRegistries.MENU));
        assertEquals(12, own(BuiltInRegistries.SOUND_EVENT));
        assertEquals(5, own(BuiltInRegistries.DATA_COMPONENT_TYPE));
        assertEquals(1, own(BuiltInRegistries.CREATIVE_MODE_TAB));
        assertEquals(16, payloads(PacketFlow.SERVERBOUND));
        assertEquals(13, payloads(PacketFlow.CLIENTBOUND));

        String config = Files.readString(gameDir.resolve("config/cartridge_mod-server.json5"));
        assertTrue(config.contains("\"cableRange\": 16"), config);

        MinecraftServer server = new MinecraftServer(gameDir.resolve("saves/load"));
        server.start();
        try {
            CommandNode<CommandSourceStack> link = server.getCommands().getDispatcher().getRoot().getChild("cartridge_link");
            assertNotNull(link.getChild("accept").getChild("request").getCommand());
            assertNotNull(link.getChild("decline").getChild("request").getCommand());
        } finally {
            server.stopServer();
        }
    }
}
