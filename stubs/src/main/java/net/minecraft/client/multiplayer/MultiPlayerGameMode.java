// Stand-in for Minecraft's MultiPlayerGameMode: the client's actions that the server carries out (menu clicks and buttons, using items).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.phys.BlockHitResult;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private int sequence;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        connection.send(new ServerboundContainerButtonClickPacket(containerId, buttonId));
    }

    /** Clicks the slot on the client's menu as well, then tells the server. */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type, Player player) {
        if (player.containerMenu.containerId != containerId) return;
        player.containerMenu.clicked(slotId, button, type, player);
        connection.send(new ServerboundContainerClickPacket(containerId, player.containerMenu.getStateId(), slotId,
                button, type));
    }

    /**
     * Minecraft also predicts the use on the client and returns its result; this stub only sends
     * the packet, with the next sequence value shared with useItem.
     */
    public void useItemOn(Player player, InteractionHand hand, BlockHitResult hit) {
        connection.send(new ServerboundUseItemOnPacket(hand, hit, ++sequence));
    }

    public void useItem(Player player, InteractionHand hand) {
        connection.send(new ServerboundUseItemPacket(hand, ++sequence, player.getYRot(), player.getXRot()));
    }
}
