package com.torrivio.cartridge.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.torrivio.cartridge.ModBoot;
import com.torrivio.cartridge.block.CartridgeBlocks;
import com.torrivio.cartridge.block.ConsoleBlock;
import com.torrivio.cartridge.block.ConsoleLayout;
import com.torrivio.cartridge.block.ConsolePart;
import com.torrivio.cartridge.block.Hands;
import com.torrivio.cartridge.blockentity.ConsoleBlockEntity;
import com.torrivio.cartridge.emu.RomCache;
import com.torrivio.cartridge.item.CartridgeComponents;
import com.torrivio.cartridge.item.CartridgeContents;
import com.torrivio.cartridge.item.CartridgeItem;
import com.torrivio.cartridge.item.CartridgeItems;
import com.torrivio.cartridge.item.HandheldItem;
import com.torrivio.cartridge.rom.RomFormats;
import com.torrivio.cartridge.rom.RomStore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.SinglePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Shared play fixture: a single-player game where a console with a linked TV (or a handheld in hand) runs a burned
 * cartridge in the real cartridge-host, driven as the player does it, until the client's view is PLAYING.
 */
public final class PlaySetup implements AutoCloseable {
    /** How long a game may take to reach PLAYING. */
    public static final long START_MILLIS = 30_000;

    public final SinglePlayer game;
    public final Minecraft mc;
    /** The console and its TV (facing north, the TV two blocks east); null while playing a handheld. */
    public BlockPos console, tv;
    /** The view's states as the ticks saw them change (cleared by {@link #play} and {@link #playInHand}). */
    public final List<ConsoleView.State> seen = new ArrayList<>();

    private PlaySetup(SinglePlayer game) {
        this.game = game;
        this.mc = game.client;
    }

    /** Opens a fresh single-player world. */
    public static PlaySetup start(String world) {
        // Other players see the name "Player" in link requests and as the link partner's name.
        return new PlaySetup(SinglePlayer.start(ModBoot.boot(), world, "Player"));
    }

    /** A cartridge for {@code rom}, stored as the Writer stores it: the world's ROM store and the client's cache. */
    public ItemStack burn(byte[] rom, String title) {
        try {
            // The SHA-1 returned here keys the ROM in both the client's cache and the world's
            // store, so a cart burned here never needs a download.
            String sha1 = RomCache.put(mc.gameDirectory.toPath(), rom);
            new RomStore(game.server.getWorldPath(LevelResource.ROOT).resolve("cartridge_mod")).putRom(sha1, rom);
            // Fails when no format recognizes the ROM, so a test ROM must carry a header that
            // RomFormats detects.
            String system = RomFormats.detect(rom).orElseThrow();
            // Each burn gets a fresh random cart id, so two burns of one ROM are two carts with
            // separate saves.
            return CartridgeItem.create(new CartridgeContents(system, sha1, title, UUID.randomUUID()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The Pocketron Adapter holding {@code gameBoyCart}. */
    public static ItemStack adapter(ItemStack gameBoyCart) {
        ItemStack adapter = new ItemStack(CartridgeItems.POCKETRON_ADAPTER.get());
        CartridgeComponents.setContents(adapter, List.of(gameBoyCart));
        return adapter;
    }

    /**
     * Places {@code block} at (x, 64, 0) facing north and a CRT TV two blocks east, links them with an A/V cable and
     * stands the player in front.
     */
    public ConsoleBlockEntity place(Block block, int x) {
        // Each call moves console and tv, so entity(), view() and click() then act on the newest
        // console only.
        console = new BlockPos(x, 64, 0);
        tv = console.offset(2, 0, 0);
        game.level().setBlockAndUpdate(console, block.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
        game.level().setBlockAndUpdate(tv, CartridgeBlocks.CRT_TV.get().defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
        // Half a block off the grid: between the console (x + 0.5) and the TV (x + 2.5), and two
        // and a half blocks north of them.
        mc.player.setPos(x + 1.5, 64, -2.5);
        hold(new ItemStack(CartridgeItems.AV_CABLE.get()));
        // Both ends are clicked with the cable still in hand: first the console's top, then the
        // TV's north face at 9/16 across and 7/16 up.
        use(console, new Vec3(x + 0.5, 64.25, 0.5), Direction.UP);
        use(tv, new Vec3(tv.getX() + 9 / 16.0, 64 + 7 / 16.0, 0), Direction.NORTH);
        return entity();
    }

    /** The server's console. */
    public ConsoleBlockEntity entity() {
        return (ConsoleBlockEntity) game.level().getBlockEntity(console);
    }

    /** Puts the stack into the player's main hand (server side; the client follows). */
    public void hold(ItemStack stack) {
        game.player().setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The tick lets the client's copy of the hand catch up before a client-side click uses it.
        game.tick(1);
    }

    /** The client clicks {@code pos} at {@code at}, then a round of ticks. */
    public void use(BlockPos pos, Vec3 at, Direction face) {
        mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND, new BlockHitResult(at, face, pos, false));
        game.tick(1);
    }

    /** Clicks a part of the console with what is in hand; BODY is a front spot outside every zone. */
    public void click(ConsolePart part) {
        ConsoleLayout layout = ((ConsoleBlock) game.level().getBlockState(console).getBlock()).layout();
        for (ConsoleLayout.Zone z : layout.zones()) {
            if (z.part() == part) {
                // Zone bounds are in sixteenths of a block, so their sum over 32 is the middle as
                // a block fraction; for example, 4 and 8 give 0.375.
                double x = console.getX() + (z.x1() + z.x2()) / 32, d = (z.from() + z.to()) / 32;
                // Top zones are hit on the upper face, with from/to as depth; front zones are hit
                // on the north face, with from/to as height.
                use(console, z.top() ? new Vec3(x, console.getY() + 1, d) : new Vec3(x, console.getY() + d, 0), z.top() ? Direction.UP : Direction.NORTH);
                return;
            }
        }
        // Scans the front from the top row down and left to right, in sixteenths, and clicks the
        // first point the layout calls BODY; if none is found, nothing is clicked.
        for (int y = 15; y > 0; y--) {
            for (int x = 1; x < 16; x++) {
                BlockHitResult hit = new BlockHitResult(new Vec3(console.getX() + x / 16.0, console.getY() + y / 16.0, 0), Direction.NORTH, console, false);
                if (layout.hit(hit, Direction.NORTH) == ConsolePart.BODY) {
                    use(console, hit.getLocation(), Direction.NORTH);
                    return;
                }
            }
        }
    }

    /** Puts the cartridge (or loaded adapter) in with a click on the console's body. */
    public void insert(ItemStack cart) {
        hold(cart);
        click(ConsolePart.BODY);
        // Emptying the hand keeps the next click from using the cart again.
        hold(ItemStack.EMPTY);
    }

    /** Plugs {@code pad} into port 1 and takes it with an empty hand: the client enters play mode. */
    public void takePad(Item pad) {
        hold(new ItemStack(pad));
        // The same port is clicked twice: with the pad in hand it plugs in, and with an empty hand
        // it is taken.
        click(ConsolePart.PORT_1);
        hold(ItemStack.EMPTY);
        click(ConsolePart.PORT_1);
    }

    /** Places the console, puts the cart in, takes port 1 with {@code pad}, powers on and waits for PLAYING. */
    public ConsoleView play(Block block, int x, ItemStack cart, Item pad) {
        // Cleared first so seen holds only this game's states.
        seen.clear();
        place(block, x);
        insert(cart);
        takePad(pad);
        // Power comes last so the console starts with the cart and pad already in place.
        click(ConsolePart.POWER);
        return awaitPlaying();
    }

    /**
     * Puts a {@code handheld} holding {@code cart} in the main hand and uses it, as the player's right-click does;
     * waits for PLAYING.
     */
    public ConsoleView playInHand(HandheldItem handheld, ItemStack cart) {
        // A null console switches view() to the held item and makes tick() render it.
        console = tv = null;
        seen.clear();
        ItemStack stack = new ItemStack(handheld);
        // The slots are the cart, a second slot and the cable; this handheld has only the cart.
        CartridgeComponents.setContents(stack, List.of(cart, ItemStack.EMPTY, ItemStack.EMPTY));
        hold(stack);
        mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
        return awaitPlaying();
    }

    /**
     * Pulls the cartridge as the player does: opens the console's menu (empty hand on its body) or the handheld's
     * (sneak-use), shift-clicks the cartridge slot out and closes the menu.
     */
    public void pull() {
        if (console != null) {
            // An empty hand makes the body click open the menu instead of inserting something.
            hold(ItemStack.EMPTY);
            click(ConsolePart.BODY);
        } else {
            Hands.openHeldMenu(game);
        }
        // The tick lets the open menu reach the client before the click reads its container id.
        game.tick(1);
        // Slot 0 is the cartridge slot, and QUICK_MOVE is the shift-click.
        mc.gameMode.handleInventoryMouseClick(mc.player.containerMenu.containerId, 0, 0, ClickType.QUICK_MOVE, mc.player);
        game.tick(1);
        mc.player.closeContainer();
    }

    /** The client's view of the console, or of the handheld in the main hand. */
    public ConsoleView view() {
        return console != null ? ClientConsoles.view(console) : ClientConsoles.handheldView(mc.player.getMainHandItem());
    }

    public ConsoleInstance instance() {
        ConsoleView view = view();
        return view == null ? null : view.instance();
    }

    /** Ticks until the view is PLAYING; fails with the view's state and message on error or timeout. */
    public ConsoleView awaitPlaying() {
        boolean ok = tickUntil(() -> {
            ConsoleView v = view();
            // An ERROR fails at once instead of waiting out START_MILLIS.
            if (v != null && v.state() == ConsoleView.State.ERROR) throw new AssertionError("game failed: " + v.message().getString());
            return v != null && v.state() == ConsoleView.State.PLAYING;
        }, START_MILLIS);
        if (!ok) throw new AssertionError("not PLAYING but " + (view() == null ? "no view" : view().state()));
        return view();
    }

    /**
     * One round: a server tick, a client tick and frame (the TV's renderer reads the picture), and for a handheld
     * in hand what the item renderer mixin calls for it; then a short pause so the game's own thread runs.
     */
    public void tick(int rounds) {
        for (int i = 0; i < rounds; i++) {
            game.tick(1);
            // A handheld's screen is drawn here; a console's picture is drawn by the TV renderer
            // during the frame.
            if (console == null && mc.player != null) renderHeld();
            ConsoleView v = view();
            // Only changes are kept, so PLAYING, PLAYING, ERROR is recorded as PLAYING, ERROR.
            if (v != null && (seen.isEmpty() || seen.getLast() != v.state())) seen.add(v.state());
            // Each round pauses 10 ms, so 30 rounds take at least 300 ms of wall-clock time.
            LockSupport.parkNanos(10_000_000);
        }
    }

    /** What ItemRendererMixin calls while the held item renders in first person. */
    public void renderHeld() {
        ItemStack held = mc.player.getMainHandItem();
        ItemIcons.modelFor(held, false);
        HandheldRenderer.renderScreen(held, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, new PoseStack(),
                Draw.of(mc.renderBuffers().bufferSource()));
    }

    /** Ticks until {@code done} holds, or {@code millis} have passed; answers whether it held. */
    public boolean tickUntil(BooleanSupplier done, long millis) {
        // Milliseconds become nanoseconds, so 30_000 ms is 3 × 10^10 ns; the deadline is
        // wall-clock time, not a tick count.
        long end = System.nanoTime() + millis * 1_000_000;
        // The condition is checked before the deadline, so one that already holds returns true
        // even with millis 0.
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) return false;
            tick(1);
        }
        return true;
    }

    /** The view's picture as the TV (or handheld) reads it: the texture's pixels, or null when none shows. */
    public GlStateManager.Image picture() {
        ConsoleView view = view();
        ResourceLocation id = view == null ? null : view.picture();
        return id == null ? null : GlStateManager.image(mc.getTextureManager().getTexture(id).getId());
    }

    /** RGB of the picture at a fraction of its width and height; null when none shows. */
    public int[] rgb(double fx, double fy) {
        GlStateManager.Image img = picture();
        if (img == null) return null;
        // The image is RGBA, 4 bytes per pixel, row-major, and fx and fy must be below 1. For
        // 320×144 at (0.5, 0.5), i = (72 × 320 + 160) × 4 = 92800.
        int i = ((int) (fy * img.height()) * img.width() + (int) (fx * img.width())) * 4;
        // Masking turns signed bytes into 0..255.
        return new int[] {img.rgba()[i] & 0xFF, img.rgba()[i + 1] & 0xFF, img.rgba()[i + 2] & 0xFF};
    }

    @Override
    public void close() {
        game.stop();
    }
}
