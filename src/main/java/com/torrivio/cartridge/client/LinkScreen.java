/*
 * Lists nearby players who hold a linkable handheld, one button each, and pressing a button sends
 * the server a link request naming that player's UUID. The list is built in init from the synced
 * link cable range, sorted nearest first and capped at ROWS entries, with a back button below it
 * that returns to the parent screen.
 */
package com.torrivio.cartridge.client;

import com.torrivio.cartridge.config.CartridgeConfig;
import com.torrivio.cartridge.item.HandheldItem;
import com.torrivio.cartridge.net.LinkRequestPayload;
import com.torrivio.cartridge.platform.Services;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

/**
 * A list of whoever is near enough with a linkable handheld in hand. Picking one sends
 * them a link request.
 */
public class LinkScreen extends CartridgeScreen {

    private final Screen parent;

    /**
     * Only the nearest eight qualifying players get a button, and any beyond that are left out.
     */
    private static final int ROWS = 8;

    LinkScreen(Screen parent) {
        super(Component.translatable("cartridge_mod.link.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        List<Player> players = new ArrayList<>();
        double range = CartridgeConfig.synced().linkCableRange;
        for (Player p : minecraft.level.players()) {
            // A player at exactly the range still counts, since only a strictly greater distance
            // is skipped.
            if (p == minecraft.player || p.isSpectator() || p.distanceTo(minecraft.player) > range) {
                continue;
            }
            for (InteractionHand hand : InteractionHand.values()) {
                if (HandheldItem.isLinkable(p.getItemInHand(hand))) {
                    players.add(p);
                    // Breaking here lists a player only once, even with a linkable handheld in
                    // each hand.
                    break;
                }
            }
        }
        players.sort(Comparator.comparingDouble(p -> p.distanceTo(minecraft.player)));

        // For example, with three players the rows sit at centre minus 96, 72 and 48, so y ends at
        // centre minus 24 and the back button goes to the lower bound of centre plus 20.
        int y = height / 2 - 96;
        for (Player p : players.subList(0, Math.min(ROWS, players.size()))) {
            addRenderableWidget(Button.builder(p.getName(), b -> ask(p))
                    .bounds(width / 2 - 80, y, 160, 20).build());
            y += 24;
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
                .bounds(width / 2 - 80, Math.max(y + 8, height / 2 + 20), 160, 20).build());
    }

    private void ask(Player player) {
        Services.NETWORK.sendToServer(new LinkRequestPayload(player.getUUID()));
        // the request is sent, so the screen closes
        minecraft.player.closeContainer();
    }

    @Override
    protected void drawOver(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        GuiDraw.centered(g, font, title, width / 2, height / 2 - 96 - 30, 0xFFFFFFFF);
        // When no player qualified, the back button is the only child, so the hint naming the
        // range is drawn.
        if (children().size() == 1) {
            GuiDraw.centered(g, font,
                    Component.translatable("cartridge_mod.link.nobody", CartridgeConfig.synced().linkCableRange),
                    width / 2, height / 2 - 10, 0xFFA0A0A0);
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
