package com.torrivio.cartridge.block;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.torrivio.cartridge.client.ConsoleScreen;
import com.torrivio.cartridge.item.CartridgeContents;
import com.torrivio.cartridge.item.GameMedia;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.main.SinglePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** What the player does with their hands in a single-player game, through the client, one tick each. */
public final class Hands {
    private Hands() {}

    /** A stone floor at y -1 around the origin, the world to stand things on. */
    public static void floor(SinglePlayer game, int radius) {
        for (int x = -radius; x <= radius; x++)
            for (int z = -radius; z <= radius; z++)
                game.level().setBlockAndUpdate(new BlockPos(x, -1, z), Blocks.STONE.defaultBlockState());
        // One tick lets the client see the floor before anything is placed on it.
        game.tick(1);
    }

    public static void hold(SinglePlayer game, ItemStack stack) {
        game.player().setItemInHand(InteractionHand.MAIN_HAND, stack);
        game.tick(1);
    }

    public static ItemStack held(SinglePlayer game) {
        return game.player().getMainHandItem();
    }

    public static void sneak(SinglePlayer game, boolean down) {
        game.client.player.setShiftKeyDown(down);
        game.tick(1);
    }

    /** The player walks to x, z (feet at y 0). */
    public static void walk(SinglePlayer game, double x, double z) {
        game.client.player.setPos(x, 0, z);
        game.tick(1);
    }

    /** The player turns to look along yRot (0 south, 90 west, 180 north, 270 east). */
    public static void look(SinglePlayer game, float yRot) {
        game.client.player.setYRot(yRot);
        game.tick(1);
    }

    /** Right-click where the hit says. */
    public static void click(SinglePlayer game, BlockHitResult hit) {
        game.client.gameMode.useItemOn(game.client.player, InteractionHand.MAIN_HAND, hit);
        game.tick(1);
    }

    /** Right-click in the middle of a face. */
    public static void click(SinglePlayer game, BlockPos pos, Direction face) {
        // The hit lands at the face's centre: the block centre moved half a block along the face
        // normal. UP on 0,0,0 hits 0.5, 1.0, 0.5.
        click(game, new BlockHitResult(Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5), face, pos, false));
    }

    /** Places the held block item on the floor at pos. */
    public static void place(SinglePlayer game, Item item, BlockPos pos) {
        hold(game, new ItemStack(item));
        // This clicks the top of the floor block below, so the item lands at pos.
        click(game, pos.below(), Direction.UP);
    }

    /** Right-click into the air. */
    public static void useInAir(SinglePlayer game) {
        game.client.gameMode.useItem(game.client.player, InteractionHand.MAIN_HAND);
        game.tick(1);
    }

    /** Sneak-uses the item in hand, as the player opens a handheld's menu: answers the screen that opens. */
    public static ConsoleScreen openHeldMenu(SinglePlayer game) {
        game.client.player.setShiftKeyDown(true);
        game.tick(1);
        useInAir(game);
        // Shift is released after the use, so later clicks are not sneaking; the screen that
        // opened stays open.
        game.client.player.setShiftKeyDown(false);
        return assertInstanceOf(ConsoleScreen.class, game.client.screen);
    }

    /** Right-click in the middle of a console's zone for {@code part}. */
    public static void press(SinglePlayer game, BlockPos pos, ConsolePart part) {
        click(game, zone(game.level(), pos, part));
    }

    /** Keeps what the server sends the player from now on, on its way to the client. */
    public static List<Object> record(SinglePlayer game) {
        List<Object> sent = new ArrayList<>();
        var client = game.client.getConnection();
        // Each message is recorded and still passed on, so the client receives everything it would
        // have.
        game.player().connection.setClient(m -> {
            sent.add(m);
            client.receive(m);
        });
        return sent;
    }

    /** A hit in the middle of a console's zone for {@code part}, on the face the layout gives it. */
    public static BlockHitResult zone(Level level, BlockPos pos, ConsolePart part) {
        var state = level.getBlockState(pos);
        Direction facing = state.getValue(DeviceBlock.FACING);
        var zone = ((ConsoleBlock) state.getBlock()).layout().zones().stream()
                .filter(z -> z.part() == part).findFirst().orElseThrow();
        // Zone coordinates are in sixteenths of a block, so the midpoint is their sum over 32.
        // With x1 4 and x2 12 that gives 0.5.
        double u = (zone.x1() + zone.x2()) / 32, d = (zone.from() + zone.to()) / 32;
        // Across the face from the left, and into the block from the front on the top.
        double a = zone.top() ? d : 0, y = zone.top() ? 0.25 : d;
        // This turns u so it runs left to right as seen from the front. Facing south, u 0.25 lands
        // at x 0.75.
        Vec3 at = switch (facing) {
            case SOUTH -> new Vec3(1 - u, y, 1 - a);
            case EAST -> new Vec3(1 - a, y, u);
            case WEST -> new Vec3(a, y, 1 - u);
            default -> new Vec3(u, y, a);
        };
        // Top zones are hit on the UP face, all others on the front face.
        return new BlockHitResult(new Vec3(pos.getX(), pos.getY(), pos.getZ()).add(at), zone.top() ? Direction.UP : facing, pos, false);
    }

    public static String lastMessage(SinglePlayer game) {
        List<ServerPlayer.Message> seen = game.player().messages();
        // This answers an empty string when the player has had no message yet.
        return seen.isEmpty() ? "" : seen.get(seen.size() - 1).text().getString();
    }

    /** The sounds the level played since {@code from}. */
    public static List<SoundEvent> sounds(Level level, int from) {
        // from is a size read earlier from level.sounds(), so the sounds played since then are the
        // tail of the list.
        return level.sounds().subList(from, level.sounds().size()).stream().map(Level.PlayedSound::sound).toList();
    }

    /** The stacks lying in the world around pos. */
    public static List<ItemStack> dropped(Level level, BlockPos pos) {
        // Items within one block of pos in every direction are included, so drops from neighbours
        // count too.
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1)).stream()
                .map(ItemEntity::getItem).toList();
    }

    /** A burned cartridge of the system, as the Writer makes one (its ROM is not stored). */
    public static ItemStack cart(String system) {
        return GameMedia.CARTRIDGE.create(new CartridgeContents(system, "0".repeat(40), "Test " + system, UUID.randomUUID()));
    }

    public static int count(SinglePlayer game, Item item) {
        int n = 0;
        // Only the main inventory is counted, not armour or the offhand.
        for (ItemStack s : game.player().getInventory().items) if (s.is(item)) n += s.getCount();
        return n;
    }
}
