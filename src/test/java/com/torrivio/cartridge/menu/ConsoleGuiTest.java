package com.torrivio.cartridge.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrivio.cartridge.ModBoot;
import com.torrivio.cartridge.block.CartridgeBlocks;
import com.torrivio.cartridge.blockentity.ConsoleBlockEntity;
import com.torrivio.cartridge.client.ConsoleScreen;
import com.torrivio.cartridge.item.CartridgeContents;
import com.torrivio.cartridge.item.CartridgeItem;
import com.torrivio.cartridge.item.CartridgeItems;

import dev.isxander.yacl3.gui.YACLScreen;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.SinglePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** J7: an empty hand on the console's body opens its menu and screen; slots, buttons, results, Controls. */
class ConsoleGuiTest {
    static final BlockPos AT = new BlockPos(0, 0, 2);

    /** Clicks a slot of the open screen as the mouse does (button 0). */
    static void clickSlot(SinglePlayer game, int slot) {
        // Assumes the open screen is a ConsoleScreen; any other screen throws ClassCastException.
        ConsoleScreen screen = (ConsoleScreen) game.client.screen;
        var s = screen.getMenu().getSlot(slot);
        screen.mouseClicked((screen.width - 176) / 2 + s.x + 8, (screen.height - 204) / 2 + s.y + 8, 0);
    }

    static Button button(Screen screen, String text) {
        // Matches the whole button text exactly. A missing button fails with its name rather than
        // a bare exception.
        return screen.children().stream().filter(w -> w instanceof Button b && b.getMessage().getString().equals(text))
                .map(Button.class::cast).findFirst().orElseThrow(() -> new AssertionError("no button " + text));
    }

    /** Draws a frame with the mouse on the result line: the texts drawn, the reason's tooltip last. */
    static List<String> hoverResult(Screen screen) {
        GuiGraphics g = new GuiGraphics(screen.width, screen.height);
        // The result line sits at panel offset (105, 85), so hovering it adds the reason's
        // tooltip.
        screen.render(g, (screen.width - 176) / 2 + 105, (screen.height - 204) / 2 + 85, 1);
        return g.texts();
    }

    @Test
    void menuSlotsButtonsAndControls() {
        SinglePlayer game = SinglePlayer.start(ModBoot.boot(), "j7", "Player");
        try {
            game.level().setBlockAndUpdate(AT, CartridgeBlocks.CONSOLE_8BIT.get().defaultBlockState());
            ServerPlayer player = game.player();
            CartridgeContents disk = new CartridgeContents("fds", "a".repeat(40), "Disk", UUID.randomUUID());
            player.getInventory().setItem(9, CartridgeItem.create(disk));
            player.getInventory().setItem(10, new ItemStack(CartridgeItems.MEMORY_CARD.get()));
            game.tick(1);
            // power zone on the front (x 11.75..14, height 0..1.6 of 16), then the body from the side
            game.client.gameMode.useItemOn(game.client.player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(new Vec3(12.5 / 16, 0.05, 2), Direction.NORTH, AT, false));
            // Power comes first so that the disk game is powered and Swap Disk shows. The first
            // hit is at 12.5/16 across, inside 11.75/16 to 14/16, and at 0.05 high, under 1.6/16 =
            // 0.1. The second hit, on the east face with an empty hand, opens the menu.
            game.client.gameMode.useItemOn(game.client.player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(new Vec3(1, 0.5, 2.5), Direction.EAST, AT, false));
            game.tick(1);
            ConsoleMenu menu = assertInstanceOf(ConsoleMenu.class, player.containerMenu);
            ConsoleScreen screen = assertInstanceOf(ConsoleScreen.class, game.client.screen);
            ConsoleBlockEntity console = (ConsoleBlockEntity) game.level().getBlockEntity(AT);

            // Menu slots 0 and 1 are the cartridge and card slots, so inventory n is menu slot n -
            // 7 and inventory 10 is slot 3.
            clickSlot(game, 2 + 1);   // pick the card (inventory 10)
            clickSlot(game, 0);       // the cartridge slot refuses it
            clickSlot(game, 1);       // the card slot takes it
            clickSlot(game, 2);       // pick the disk (inventory 9)
            clickSlot(game, 0);
            game.tick(1);
            assertEquals(disk, console.contents());
            assertTrue(console.memoryCard().is(CartridgeItems.MEMORY_CARD.get()));
            // After the refusal and both placements, nothing is left on the cursor.
            assertTrue(player.containerMenu.getCarried().isEmpty());

            // a powered disk game offers Swap Disk; without a running game the card buttons are inert
            assertTrue(button(screen, "Swap Disk").visible);
            Button save = button(screen, "Save");
            assertTrue(save.visible && !save.active);
            // what the buttons send, with no session running, comes back as the screen's result text
            game.client.gameMode.handleInventoryButtonClick(menu.containerId, ConsoleMenu.BUTTON_SAVE_CARD);
            game.tick(1);
            // Only the low four bits carry the result code.
            assertEquals(ConsoleMenu.RESULT_NO_GAME, screen.getMenu().result() & 0xF);
            List<String> texts = hoverResult(screen);   // the result whole in its column, the reason in the hover
            assertEquals(List.of("No game.", "Switch the console on with a game first."), texts.subList(texts.size() - 2, texts.size()));
            game.client.gameMode.handleInventoryButtonClick(menu.containerId, ConsoleMenu.BUTTON_LOAD_CARD);
            game.tick(1);
            assertEquals(ConsoleMenu.RESULT_EMPTY, screen.getMenu().result() & 0xF);
            assertEquals("Nothing is saved on this card.", hoverResult(screen).getLast());

            // Clicks one pixel inside the button's top-left corner.
            screen.mouseClicked(button(screen, "Controls").getX() + 1, button(screen, "Controls").getY() + 1, 0);
            YACLScreen config = assertInstanceOf(YACLScreen.class, game.client.screen);
            assertEquals("Controls", config.category().name().getString());
            // Only the groups left expanded are listed: the shared controls and the Pixelon's.
            assertEquals(List.of("Every console", "Pixelon"), config.category().groups().stream()
                    .filter(g -> !g.collapsed()).map(g -> g.name().getString()).toList());
        } finally {
            game.stop();
        }
    }
}
