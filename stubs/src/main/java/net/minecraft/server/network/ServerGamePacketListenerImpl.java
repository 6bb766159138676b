// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's link to its client, and what that client sends.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    private final MinecraftServer server;
    public final ServerPlayer player;
    private final List<Object> sent = new ArrayList<>();
    @Nullable private Consumer<Object> client;
    private boolean disconnected;
    /** Closes the link to the client when the player leaves (a network connection's close). */
    public Runnable onDisconnect = () -> {};
    /** For readers: sees every packet and payload sent to the client, and every payload received from it (on the thread it arrives on). */
    @Nullable public volatile Consumer<Object> watcher;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public void send(Packet<?> packet) { deliver(packet); }

    public void send(CustomPacketPayload payload) { deliver(payload); }

    /** Hands a packet or payload to the client when one is attached, else keeps it for reading. */
    private void deliver(Object message) {
        if (disconnected) return;
        Consumer<Object> w = watcher;
        if (w != null) w.accept(message);
        // With no client attached, messages are kept in a list until setClient hands them over,
        // where Minecraft writes them to a Connection.
        if (client != null) client.accept(message);
        else sent.add(message);
    }

    /** Where this player's packets and payloads go from now on (the client side); what waited is handed over first. */
    public void setClient(@Nullable Consumer<Object> client) {
        this.client = client;
        if (client != null) {
            List<Object> waiting = List.copyOf(sent);
            sent.clear();
            waiting.forEach(client);
        }
    }

    public boolean isDisconnected() { return disconnected; }

    public void disconnect() {
        // No disconnect packet or reason reaches the client here, unlike Minecraft's
        // disconnect(Component).
        if (disconnected) return;
        server.getPlayerList().remove(player);
        disconnected = true;
        onDisconnect.run();
    }

    // ---- what the client sends, handled on the server thread ----

    private boolean onServerThread(Runnable again) {
        if (server.isSameThread()) return true;
        server.execute(again);
        return false;
    }

    @Override
    public void handleSetCarriedItem(ServerboundSetCarriedItemPacket packet) {
        if (!onServerThread(() -> handleSetCarriedItem(packet))) return;
        // A slot outside the hotbar is ignored silently, where Minecraft logs a warning.
        if (Inventory.isHotbarSlot(packet.getSlot())) player.getInventory().selected = packet.getSlot();
    }

    @Override
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        if (!onServerThread(() -> handleMovePlayer(packet))) return;
        // The position is applied as sent, where Minecraft checks it against speed and collisions
        // and may move the player back.
        player.moveTo(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot());
        player.yBodyRotO = player.yBodyRot;
        player.yBodyRot = packet.yRot();
        player.setShiftKeyDown(packet.shiftKeyDown());
    }

    @Override
    public void handleContainerClick(ServerboundContainerClickPacket packet) {
        if (!onServerThread(() -> handleContainerClick(packet))) return;
        AbstractContainerMenu menu = player.containerMenu;
        if (menu.containerId != packet.containerId() || player.isSpectator() || !menu.stillValid(player)) return;
        // The packet's state id is not compared here, where Minecraft resends the whole menu when
        // the id is stale.
        menu.clicked(packet.slotNum(), packet.buttonNum(), packet.clickType(), player);
        menu.broadcastChanges();
    }

    @Override
    public void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet) {
        if (!onServerThread(() -> handleContainerButtonClick(packet))) return;
        AbstractContainerMenu menu = player.containerMenu;
        if (menu.containerId != packet.containerId() || player.isSpectator() || !menu.stillValid(player)) return;
        if (menu.clickMenuButton(player, packet.buttonId())) menu.broadcastChanges();
    }

    @Override
    public void handleContainerClose(ServerboundContainerClosePacket packet) {
        if (!onServerThread(() -> handleContainerClose(packet))) return;
        if (player.containerMenu.containerId == packet.containerId()) player.doCloseContainer();
    }

    @Override
    public void handleUseItemOn(ServerboundUseItemOnPacket packet) {
        if (!onServerThread(() -> handleUseItemOn(packet))) return;
        BlockPos pos = packet.hitResult().getBlockPos();
        if (!player.canInteractWithBlock(pos, 1.0)) return;
        ItemStack stack = player.getItemInHand(packet.hand());
        // Minecraft then resends the clicked block and its neighbour to this client, which this
        // stub does not do.
        player.gameMode.useItemOn(player, player.level(), stack, packet.hand(), packet.hitResult());
    }

    @Override
    public void handleChatCommand(ServerboundChatCommandPacket packet) {
        if (!onServerThread(() -> handleChatCommand(packet))) return;
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), packet.command());
    }

    @Override
    public void handleUseItem(ServerboundUseItemPacket packet) {
        if (!onServerThread(() -> handleUseItem(packet))) return;
        player.setYRot(packet.yRot());
        player.setXRot(packet.xRot());
        player.gameMode.useItem(player, player.level(), player.getItemInHand(packet.hand()), packet.hand());
    }
}
