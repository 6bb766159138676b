/*
 * Opens the config screen the way a player does: it places a 16-bit console, clicks its body with
 * an empty hand, then presses the console screen's Controls button. On the YACL screen it checks
 * the tabs and the lang-file names, and binds the first Super Pixelon button that has a pad
 * binding to key G with no pad. It then raises the server cable range by one, saves, and reads
 * back both JSON5 files and the synced server settings. Old values are taken first and written
 * back in finally, so later tests see the settings as they were.
 */
package com.torrivio.cartridge.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.torrivio.cartridge.block.CartridgeBlocks;
import com.torrivio.cartridge.block.ConsolePart;
import com.torrivio.cartridge.config.CartridgeConfig;
import com.torrivio.cartridge.config.ClientSettings;
import com.torrivio.cartridge.config.ControlProfile;
import com.torrivio.cartridge.config.ControlSet;
import com.torrivio.cartridge.config.GamepadInput;
import com.torrivio.cartridge.config.ServerSettings;
import com.torrivio.cartridge.platform.Services;

import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.utils.Dimension;
import dev.isxander.yacl3.gui.YACLScreen;
import dev.isxander.yacl3.gui.controllers.ControllerWidget;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** J21: the config screen, opened from a console's Controls button, edits and saves the settings. */
class ConfigScreenTest {
    private static String text(String key) {
        // Comparisons use the translated text, as the widgets show it.
        return Component.translatable(key).getString();
    }

    private static <T> T read(Path file, Class<T> type) throws Exception {
        try (Reader in = Files.newBufferedReader(file)) {
            JsonReader json = new JsonReader(in);
            // Lenient mode lets Gson read JSON5 extras such as comments.
            json.setLenient(true);
            return new Gson().fromJson(json, type);
        }
    }

    /** The rows under a group's header, in order. */
    private static List<ControllerWidget<?>> rows(YACLScreen screen, String groupKey) {
        List<? extends GuiEventListener> all = screen.children();
        // Walks from the start to the Button whose text is the group's header; with no such header
        // the index runs past the list and throws.
        int at = 0;
        while (!(all.get(at) instanceof Button b && b.getMessage().getString().equals(text(groupKey)))) at++;
        // Collection stops at the first child that is not a ControllerWidget, such as the next
        // group's header.
        return all.subList(at + 1, all.size()).stream().takeWhile(w -> w instanceof ControllerWidget<?>)
                .<ControllerWidget<?>>map(w -> (ControllerWidget<?>) w).toList();
    }

    private static void click(YACLScreen screen, double x, double y) {
        // A click that lands on nothing returns false, so a wrong coordinate fails here.
        assertTrue(screen.mouseClicked(x, y, 0));
    }

    @Test
    void controlsButtonOpensTheConsolesGroupAndSaveWritesAndSends() throws Exception {
        // A random name gives each run a fresh world.
        PlaySetup s = PlaySetup.start("j21-" + UUID.randomUUID());
        ControlProfile profile = CartridgeConfig.client().controls(ControlSet.SUPER_PIXELON);
        // Only a button with a pad binding has a pad box to clear.
        ControlSet.Button first = ControlSet.SUPER_PIXELON.buttons().stream().filter(b -> b.pad() != null).findFirst().orElseThrow();
        String oldKey = profile.key(first.name());
        GamepadInput oldPad = profile.pad(first.name());
        int oldRange = CartridgeConfig.server().cableRange;
        // If G were already bound, the check after saving would pass without any rebinding.
        assertNotEquals("key.keyboard.g", oldKey);
        try {
            s.place(CartridgeBlocks.CONSOLE_16BIT.get(), 0);
            s.hold(ItemStack.EMPTY);
            s.click(ConsolePart.BODY);
            ConsoleScreen console = assertInstanceOf(ConsoleScreen.class, s.mc.screen);
            Button controls = (Button) console.children().stream()
                    .filter(w -> w instanceof Button b && b.getMessage().getString().equals(text("cartridge_mod.console.controls")))
                    .findFirst().orElseThrow();
            assertTrue(console.mouseClicked(controls.getX() + 2, controls.getY() + 2, 0));

            // Three tabs; it opens on the controls tab with this console's group unfolded and the others folded.
            YACLScreen yacl = assertInstanceOf(YACLScreen.class, s.mc.screen);
            assertEquals(List.of(text("cartridge_mod.configuration.client"), text("cartridge_mod.controls.title"),
                    text("cartridge_mod.configuration.server")),
                    yacl.config.categories().stream().map(c -> c.name().getString()).toList());
            // Index 1 is the middle tab, the controls.
            assertEquals(1, yacl.tabNavigationBar.selected());
            // Every option is named and described from the lang file, none by its raw key.
            yacl.config.categories().forEach(c -> c.groups().forEach(g -> g.options().forEach(o -> Stream.concat(Stream.of(o.name()),
                    o.description().text().stream()).forEach(t -> assertFalse(t.getString().startsWith("cartridge_mod."), t.getString())))));
            // Of the groups, only the Pixelon one is checked here, and it must be folded.
            for (OptionGroup g : yacl.category().groups()) {
                if (g.name().getString().equals(text("cartridge_mod.controls.pixelon"))) assertTrue(g.collapsed());
            }

            // The key box of the console's first button captures G; the pad box, with no pad that GLFW reports,
            // takes Backspace as "no button".
            ControllerWidget<?> row = rows(yacl, "cartridge_mod.controls.super_pixelon").get(0);
            Dimension<Integer> d = row.getDimension();
            // Box width is half of what remains after 100 pixels, minus 4, kept between 60 and 86;
            // the pad box ends 5 pixels inside the right edge and the key box ends 4 pixels left
            // of it. For a row 300 wide: 200 / 2 - 4 = 96, clamped to 86, so padX is xLimit - 91
            // and keyX is padX - 90.
            int box = Math.clamp((d.width() - 100) / 2 - 4, 60, 86), padX = d.xLimit() - 5 - box, keyX = padX - 4 - box;
            click(yacl, keyX + 4, d.y() + 4);
            yacl.keyPressed(GLFW.GLFW_KEY_G, 34, 0);
            click(yacl, padX + 4, d.y() + 4);
            yacl.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 14, 0);
            OptionGroup group = yacl.category().groups().stream()
                    .filter(g -> g.name().getString().equals(text("cartridge_mod.controls.super_pixelon"))).findFirst().orElseThrow();
            // pendingValue holds the edit before saving; nothing is written yet.
            assertEquals(new BindingController.KeyAndPad("key.keyboard.g", GamepadInput.NONE), group.options().get(0).pendingValue());

            // The server tab is editable in single-player: the cable range steps up with the arrow key.
            click(yacl, yacl.width - 5, 10);
            assertEquals(2, yacl.tabNavigationBar.selected());
            ControllerWidget<?> range = rows(yacl, "cartridge_mod.configuration.cables").get(0);
            click(yacl, range.getDimension().x() + 2, range.getDimension().y() + 2);
            // The arrow key raises the focused range by one step, which is checked after saving.
            yacl.keyPressed(GLFW.GLFW_KEY_RIGHT, 106, 0);

            // Save: both files written, and the new server settings reach this client.
            Button save = (Button) yacl.children().stream()
                    .filter(w -> w instanceof Button b && b.getMessage().getString().equals(text("yacl.gui.save"))).findFirst().orElseThrow();
            assertTrue(yacl.mouseClicked(save.getX() + 2, save.getY() + 2, 0));
            // Two ticks let the saved server settings reach the client before the checks.
            s.game.tick(2);
            Path config = Services.PLATFORM.gameDir().resolve("config");
            ControlProfile saved = read(config.resolve("cartridge_mod-client.json5"), ClientSettings.class).superPixelon;
            assertEquals("key.keyboard.g", saved.key(first.name()));
            assertEquals(GamepadInput.NONE, saved.pad(first.name()));
            assertEquals(oldRange + 1, read(config.resolve("cartridge_mod-server.json5"), ServerSettings.class).cableRange);
            assertEquals(oldRange + 1, CartridgeConfig.synced().cableRange);

            yacl.onClose();
            // Closing the config screen goes back to the console screen it was opened from.
            assertInstanceOf(ConsoleScreen.class, s.mc.screen);
        } finally {
            s.close();
            // Restoring in finally, then saving both files, undoes the edits even when an
            // assertion failed midway.
            profile.keys.put(first.name(), oldKey);
            profile.pad.put(first.name(), oldPad);
            CartridgeConfig.server().cableRange = oldRange;
            CartridgeConfig.saveClient();
            CartridgeConfig.saveServer();
        }
    }
}
