package com.torrivio.cartridge.client;

import static org.junit.jupiter.api.Assertions.*;

import com.torrivio.cartridge.block.CartridgeBlocks;
import com.torrivio.cartridge.block.ConsolePart;
import com.torrivio.cartridge.block.DisplayBlock;
import com.torrivio.cartridge.config.CartridgeConfig;
import com.torrivio.cartridge.config.ControlProfile;
import com.torrivio.cartridge.emu.N64Pad;
import com.torrivio.cartridge.item.CartridgeItems;
import com.torrivio.cartridge.net.InputFramesPayload;
import com.torrivio.cartridge.rom.SnesTestRom;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.IntPredicate;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** J20: play-mode input, from the key, button and cursor events to the input words the client hands the session. */
class PlayInputTest {
    /**
     * Copy-on-write because the tap may add while awaitWord streams over the list; a stream works
     * on a snapshot, so it never throws ConcurrentModificationException.
     */
    private static final List<InputFramesPayload> SENT = new CopyOnWriteArrayList<>();

    /** Reads what the client sends the server, decoded as the server decodes it, then sends it on. */
    static void tapInputs() {
        // Keep the previous sender. Every packet is still passed on to it, so the session gets the
        // inputs the test reads.
        Consumer<byte[]> link = PacketDistributor.toServer;
        PacketDistributor.toServer = bytes -> {
            // Only input frames are kept. Other payloads pass through unrecorded.
            if (NetworkRegistry.decode(bytes, PacketFlow.SERVERBOUND) instanceof InputFramesPayload p) SENT.add(p);
            link.accept(bytes);
        };
    }

    /** Ticks until a word on {@code port} of the played console passes {@code test}; answers the word. */
    static int awaitWord(PlaySetup s, int port, IntPredicate test) {
        // Clearing first means a word sent before the current key event can't satisfy this wait.
        SENT.clear();
        // One-element array, because the lambda can't assign a local.
        int[] found = new int[1];
        boolean ok = s.tickUntil(() -> SENT.stream().anyMatch(p -> {
            // Words for other games or other ports are skipped, so a second console's traffic
            // can't match.
            if (!p.game().equals(s.view().key) || p.port() != port) return false;
            for (int w : p.buttons()) if (test.test(w)) { found[0] = w; return true; }
            return false;
        }), 10_000);
        assertTrue(ok, "no such input word on port " + port);
        return found[0];
    }

    static boolean key(int key, int action) {
        // Scancode 0. The bindings are matched by key code only.
        return PlayMode.onKey(key, 0, action);   // as KeyboardHandlerMixin calls it
    }

    @Test
    void keysBigViewEscGunMouseAndStickReachTheSession() throws Exception {
        try (PlaySetup s = PlaySetup.start("j20")) {
            tapInputs();
            s.play(CartridgeBlocks.CONSOLE_16BIT.get(), 0, s.burn(SnesTestRom.build(), "Pad"), CartridgeItems.CONTROLLER_16BIT.get());
            assertTrue(PlayMode.active());
            // The control set's bindings: Enter is Start; A rebound to J as the Controls screen would.
            ControlProfile profile = CartridgeConfig.client().superPixelon;
            // put hands back the old binding. The finally puts it back, so the rebinding does not
            // leak into the shared config.
            String a = profile.keys.put("a", "key.keyboard.j");
            try {
                // A non-short-circuit & so the J press is always sent, even if the Enter press
                // returns false.
                assertTrue(key(GLFW.GLFW_KEY_ENTER, GLFW.GLFW_PRESS) & key(GLFW.GLFW_KEY_J, GLFW.GLFW_PRESS));
                // With both held the word is exactly 1<<3|1<<8 = 0x108. The next wait shows bit 3
                // is Enter (Start) and bit 8 is J (A).
                awaitWord(s, 0, w -> w == (1 << 3 | 1 << 8));
                assertTrue(key(GLFW.GLFW_KEY_J, GLFW.GLFW_RELEASE));
                awaitWord(s, 0, w -> w == 1 << 3);
                // Holding Start turns the green channel at the centre above 150.
                assertTrue(s.tickUntil(() -> s.rgb(0.5, 0.5) != null && s.rgb(0.5, 0.5)[1] > 150, 5000), "Start turns the picture green");
            } finally {
                profile.keys.put("a", a);
            }
            // false means the key was not consumed, so vanilla still sees it.
            assertFalse(key(GLFW.GLFW_KEY_F3, GLFW.GLFW_PRESS), "function keys pass through to the game");

            // The big-view key; the HUD then draws the game's picture.
            assertTrue(key(GLFW.GLFW_KEY_F, GLFW.GLFW_PRESS));
            assertTrue(PlayMode.bigViewShown());
            GuiGraphics hud = new GuiGraphics(480, 270);
            PlayMode.renderHud(hud);
            assertTrue(hud.blits().contains(s.view().picture()), hud.blits().toString());

            // Esc leaves play mode, and the server frees the pad.
            assertTrue(key(GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_PRESS));
            assertFalse(PlayMode.active());
            s.tick(2);
            // Two ticks later, port 0 has no holder.
            assertNull(s.entity().holder(0));

            // A pad only if GLFW reports one.
            String pad = Gamepads.name();
            // Printed only. Whether a pad exists depends on the machine, so nothing asserts on it.
            System.out.println("J20 gamepad: " + (pad == null ? "GLFW reports none on this machine" : pad));

            // SNES mouse on the big view: the cursor's motion and the left button.
            s.play(CartridgeBlocks.CONSOLE_16BIT.get(), 8, s.burn(SnesTestRom.build(), "Mouse"), CartridgeItems.MOUSE_16BIT.get());
            assertTrue(key(GLFW.GLFW_KEY_F, GLFW.GLFW_PRESS));
            s.tick(1);
            assertTrue(PlayMode.onMouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS));
            double cx = s.mc.getWindow().getScreenWidth() / 2.0, cy = s.mc.getWindow().getScreenHeight() / 2.0;
            // The cursor moves 40 right and 20 down from the window's centre.
            s.mc.mouseHandler.onMove(0L, cx + 40, cy + 20);
            int m = awaitWord(s, 0, w -> (w & 0x7F) != 0);
            // m<<25>>25 sign-extends bits 0-6, and m<<18>>25 sign-extends bits 7-13. For example,
            // 0x7F in bits 0-6 reads as -1. Both must be positive, and bit 14 (the left button)
            // must be set.
            assertTrue((m << 25 >> 25) > 0 && (m << 18 >> 25) > 0 && (m & 1 << 14) != 0, Integer.toHexString(m));
            // A tick that finds the player gone from the world (disconnecting) gives the cursor back.
            Field captured = PlayMode.class.getDeclaredField("mouseCaptured");
            captured.setAccessible(true);
            assertTrue(captured.getBoolean(null));
            var player = s.mc.player;
            // The player is nulled for one tick only and then restored, so the rest of the test
            // has a player again.
            s.mc.player = null;
            PlayMode.tick();
            s.mc.player = player;
            assertFalse(captured.getBoolean(null));
            // Leaves play mode. The result isn't asserted, since nothing after depends on this
            // console.
            key(GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_PRESS);

            // Light gun in the Pixelon's port 2, aimed at the middle of the TV's picture.
            s.place(CartridgeBlocks.CONSOLE_8BIT.get(), 16);
            s.insert(s.burn(PlayOnTvTest.nesRom(), "Gun"));
            s.hold(new ItemStack(CartridgeItems.LIGHT_GUN.get()));
            s.click(ConsolePart.PORT_2);
            s.hold(ItemStack.EMPTY);
            s.click(ConsolePart.PORT_2);
            s.click(ConsolePart.POWER);
            s.awaitPlaying();
            s.tick(1);
            // Yaw atan2(-dx, dz) and pitch -asin(dy/|d|) look along d. For example, d=(0,0,1)
            // gives yaw 0, and d=(-1,0,0) gives yaw 90.
            Vec3 d = DisplayBlock.screenAt(s.mc.level, s.tv).center().subtract(s.mc.player.getEyePosition());
            s.mc.player.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
            s.mc.player.setXRot((float) Math.toDegrees(-Math.asin(d.y / d.length())));
            assertTrue(PlayMode.onMouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS));
            // Bit 15 is the held trigger. A y field of 0x7F is the off-picture value (see the wait
            // below), so this waits for an on-picture aim.
            int g = awaitWord(s, 1, w -> (w & 1 << 15) != 0 && (w >> 8 & 0x7F) != 0x7F);
            // About 128 within 8, which is half the 256-wide picture.
            assertEquals(128, g & 0xFF, 8);
            assertEquals(60, g >> 8 & 0x7F, 6);
            s.mc.player.setYRot(s.mc.player.getYRot() + 90);
            // Turned 90 degrees away: x 0, y 0x7F, trigger held, giving exactly 0xFF00.
            awaitWord(s, 1, w -> w == (0x7F << 8 | 1 << 15));
            key(GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_PRESS);

            // The N64 stick from WASD: W and D hold it up-right, the diagonal cut to the stick's reach; Space is A.
            byte[] n64 = new byte[1 << 20];
            // A fixed seed so the image is the same every run. Only its first word, 0x80371240, is
            // set on purpose.
            new Random(64).nextBytes(n64);
            ByteBuffer.wrap(n64).putInt(0x80371240);
            s.play(CartridgeBlocks.CONSOLE_64.get(), 24, s.burn(n64, "Stick"), CartridgeItems.CONTROLLER_64.get());
            key(GLFW.GLFW_KEY_W, GLFW.GLFW_PRESS);
            key(GLFW.GLFW_KEY_D, GLFW.GLFW_PRESS);
            key(GLFW.GLFW_KEY_SPACE, GLFW.GLFW_PRESS);
            int n = awaitWord(s, 0, w -> (w & N64Pad.A) != 0 && N64Pad.stickX(w) != 0 && N64Pad.stickY(w) != 0);
            // W gives a negative Y and D a positive X, with magnitudes 91 and 90. The low 16 bits
            // hold A and nothing else.
            assertEquals(List.of(90, -91, N64Pad.A), List.of(N64Pad.stickX(n), N64Pad.stickY(n), n & 0xFFFF));
        }
    }
}
