package com.torrivio.cartridge.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.torrivio.cartridge.blockentity.ConsoleBlockEntity;
import com.torrivio.cartridge.config.CartridgeConfig;
import com.torrivio.cartridge.config.ControlProfile;
import com.torrivio.cartridge.config.ControlSet;
import com.torrivio.cartridge.emu.ConsoleKind;
import com.torrivio.cartridge.emu.LightGun;
import com.torrivio.cartridge.emu.Mouse;
import com.torrivio.cartridge.emu.N64Pad;
import com.torrivio.cartridge.item.CartridgeComponents;
import com.torrivio.cartridge.item.CartridgeItems;
import com.torrivio.cartridge.item.HandheldItem;
import com.torrivio.cartridge.net.LeavePlayModePayload;
import com.torrivio.cartridge.netplay.GameKey;
import com.torrivio.cartridge.platform.Services;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Client-side play mode: keyboard, mouse and gamepad input is forwarded to the emulated controller on the
 * player's port, with an optional bordered big view of the console picture.
 */
public final class PlayMode {

    /** Fraction of the screen height taken by the big view, border included. */
    private static final float VIEW_HEIGHT = 0.85f;
    /** Pixel thickness of the border around the picture. */
    private static final int BORDER = 7;
    /** Ticks to wait after entering play before checking that the player still holds the seat. */
    private static final int GRACE_TICKS = 20;
    /** Shorter grace period for handhelds. */
    private static final int HANDHELD_GRACE_TICKS = 5;

    /** The console being played, or {@code null} when play mode is inactive. */
    @Nullable private static GameKey console;
    /** The controller port this player drives. */
    private static int port;
    /** Whether the big-screen overlay is currently shown (else just the hint line). */
    private static boolean bigView = false;
    /**
     * Ticks since enter; once past the grace period for this console type, every tick checks
     * stillHolding.
     */
    private static int ticks;

    /** Currently-held raw key/mouse ids, from which the keyboard pad state is derived. */
    private static final Set<Long> PRESSED = new HashSet<>();
    /**
     * Last computed controller word for this port. recompute writes it and pushInput sends it.
     */
    private static int buttons;

    /** Whether this seat holds a light gun. */
    private static boolean gun;
    /** Whether this seat holds a mouse. */
    private static boolean mouse;

    /** Whether the OS cursor is hidden and warped back to centre each frame for mouse play. */
    private static boolean mouseCaptured;

    /** This seat's controller layout, refreshed on {@link #enter} and every tick. */
    private static ControlSet controls = ControlSet.PIXELON;

    /** Light-gun aim in picture coordinates, or null when off screen. */
    @Nullable private static int[] aim;
    /** Sub-unit remainder of the cursor deltas, carried over to the next frame. */
    private static double mouseRestX;
    private static double mouseRestY;

    /** Big-view picture area from the last render, {x, y, w, h} in GUI pixels ({@code w == 0} until first draw). */
    private static final int[] VIEW = new int[4];

    private PlayMode() {}

    /** Begin playing {@code console} as player {@code port}, sending input starting now. */
    public static void enter(GameKey game, int portIndex) {
        console = game;
        port = portIndex;
        bigView = false;
        ticks = 0;
        PRESSED.clear();
        buttons = 0;
        aim = null;
        gun = holdsGun();
        mouse = holdsMouse();
        controls = controlSet();
        // Clear latched key state (e.g. the use-key click that opened the GUI) so it doesn't leak in as held.
        KeyMapping.releaseAll();
        // Gamepad state is reset with the keys so a button held from before entering doesn't count
        // as a fresh press.
        Gamepads.reset();
    }

    /** True while play mode captures input. */
    public static boolean active() {
        return capturing();
    }

    /** True when the view shows linked carts; its picture then holds one half per port. */
    private static boolean linkedView() {
        ConsoleView view = console == null ? null : ClientConsoles.view(console);
        return view != null && view.linkedCarts != null;
    }

    /**
     * True when the console is a handheld and a gamepad is connected: the gamepad drives the game
     * while the keyboard stays with Minecraft for walking.
     */
    public static boolean walking() {
        return console != null && console.isHandheld() && Gamepads.connected();
    }

    /** The console block entity backing {@link #console}, or null for a handheld / unloaded entity. */
    @Nullable
    private static ConsoleBlockEntity consoleEntity() {
        Minecraft mc = Minecraft.getInstance();
        if (console == null || console.console() == null || mc.level == null) return null;
        return mc.level.getBlockEntity(console.console()) instanceof ConsoleBlockEntity be ? be : null;
    }

    /** The controller layout for this seat: the console block's kind, else the held handheld's, else the view's. */
    private static ControlSet controlSet() {
        ConsoleBlockEntity be = consoleEntity();
        if (be != null) return ControlSet.of(be.blockKind());
        Minecraft mc = Minecraft.getInstance();
        if (console != null && console.isHandheld() && mc.player != null) {
            for (var hand : InteractionHand.values()) {
                // The first matching hand wins. InteractionHand.values() lists the main hand
                // before the off hand.
                if (mc.player.getItemInHand(hand).getItem() instanceof HandheldItem h)
                    return ControlSet.of(h.kind());
            }
        }
        // Fall back to the kind the view reports, else keep the current layout.
        ConsoleView view = console == null ? null : ClientConsoles.view(console);
        // Before any view exists this keeps the previous layout, which is PIXELON at class load.
        return view != null ? ControlSet.of(view.kind) : controls;
    }

    /** Whether this seat is currently loaded with a light gun (re-checked each tick so it tracks swaps). */
    private static boolean holdsGun() {
        ConsoleBlockEntity be = consoleEntity();
        return be != null && be.padItem(port)
                .is(CartridgeItems.LIGHT_GUN.get());
    }

    /** Whether this seat currently holds a mouse (re-checked each tick so it tracks swaps). */
    private static boolean holdsMouse() {
        ConsoleBlockEntity be = consoleEntity();
        return be != null && be.hasMouse(port);
    }

    /** Whether the player still occupies the seat/hand we entered play with. */
    private static boolean stillHolding() {
        Minecraft mc = Minecraft.getInstance();
        if (console.isHandheld()) {
            // Accept either the handheld itself or an item linked to it, in either hand.
            for (var hand : InteractionHand.values()) {
                var stack = mc.player.getItemInHand(hand);
                var state = HandheldItem.state(stack);
                var link = CartridgeComponents.HANDHELD_LINK.get(stack);
                // Holding the handheld itself or an item linked to it both count, in either hand.
                if (state != null && state.id().equals(console.handheld())) return true;
                if (link != null && link.linkId().equals(console.handheld())) return true;
            }
            return false;
        }
        ConsoleBlockEntity be = consoleEntity();
        // Block consoles count only while the server-side holder of this port is this player's
        // UUID.
        return be != null && mc.player.getUUID().equals(be.holder(port));
    }

    /** Toggle the big-screen overlay. Mouse play captures the cursor while it's shown. */
    private static void setBigView(boolean on) {
        bigView = on;
        Minecraft mc = Minecraft.getInstance();
        // The cursor is captured only for mouse play on the big screen — gun play uses a free cursor.
        boolean capture = on && mouse && mc.screen == null;
        // Releasing the capture before releaseMouse or grabMouse runs restores the OS cursor
        // before Minecraft repositions it. Capturing after release re-hides and re-centres the
        // cursor that releaseMouse just freed.
        if (!capture) captureMouse(false);
        if (on && (gun || mouse)) mc.mouseHandler.releaseMouse();         // free the cursor to point/aim
        else if (mc.screen == null) mc.mouseHandler.grabMouse();         // back to MC mouselook
        if (capture) captureMouse(true);
    }

    /** Hide/show the OS cursor for mouse play; while captured it is re-centred each frame by {@link #moveMouse}. */
    private static void captureMouse(boolean on) {
        // Repeated calls with the same state are no-ops, so callers may toggle freely.
        if (on == mouseCaptured) return;
        mouseCaptured = on;
        Window w = Minecraft.getInstance().getWindow();
        ClientCompat.hideCursor(on);
        // Resetting the remainders keeps a fraction from an earlier session out of the first
        // delta.
        if (on) { ClientCompat.setCursor(w.getScreenWidth() / 2, w.getScreenHeight() / 2); mouseRestX = mouseRestY = 0; }
    }

    /**
     * Forward this frame's cursor motion to the emulated mouse, scaled to the picture, and warp the cursor back
     * to centre. No-op until the big screen has laid out.
     */
    private static void moveMouse() {
        Minecraft mc = Minecraft.getInstance();
        Window w = mc.getWindow();
        // These are integer halves, so a 1919-pixel-wide window centres at 959.
        double cx = w.getScreenWidth() / 2, cy = w.getScreenHeight() / 2;
        double[] p = ClientCompat.cursor();
        double vw = VIEW[2] * w.getGuiScale();      // big-view picture width in physical pixels
        if (vw <= 0) return;                        // big view not laid out yet
        // At GUI scale 2 with a 600-pixel picture, vw is 1200 and s is about 0.213. A 10-pixel
        // move gives 2 units now and carries 0.13.
        double s = 256.0 / vw;                      // 256 mouse units across the picture width
        mouseRestX += (p[0] - cx) * s;
        mouseRestY += (p[1] - cy) * s;
        // The cast truncates toward zero, so negative motion keeps a negative remainder and both
        // directions are treated alike.
        int dx = (int) mouseRestX, dy = (int) mouseRestY;
        mouseRestX -= dx;
        mouseRestY -= dy;
        // The cursor is warped back only after it is read, so the next frame's offset again
        // measures motion since this frame.
        ClientCompat.setCursor(cx, cy);
        ConsoleView view = ClientConsoles.view(console);
        if ((dx != 0 || dy != 0) && view != null && view.instance() != null)
            view.instance().addMouseMotion(port, dx, dy);   // skip no-op frames; buttons ride along in setInput
    }

    /** True while the big-screen overlay is showing. */
    public static boolean bigViewShown() {
        return console != null && bigView;
    }

    /** True while this console is the one being played. */
    static boolean isPlaying(GameKey game) {
        return game.equals(console);
    }

    /** True while this block console is being played. */
    public static boolean isPlaying(BlockPos consolePos) {
        return isPlaying(GameKey.console(consolePos));
    }

    private static boolean capturing() {
        return console != null && Minecraft.getInstance().screen == null;
    }

    /** Exit play mode, releasing all held input. */
    static void leave(boolean tellServer) {
        if (console == null) return;
        if (tellServer && Minecraft.getInstance().getConnection() != null)
            Services.NETWORK.sendToServer(new LeavePlayModePayload(console));
        PRESSED.clear();
        buttons = 0;
        // The zeroed word must be pushed before console is cleared, because pushInput does nothing
        // once console is null. Otherwise the emulator keeps the last held buttons.
        pushInput();
        console = null;
        Minecraft mc = Minecraft.getInstance();
        captureMouse(false);
        // Only return the cursor to mouselook if it was freed for aiming.
        if (bigView && (gun || mouse) && mc.screen == null) mc.mouseHandler.grabMouse();
        bigView = false;
    }

    /** Per-tick upkeep: exit conditions and the aim/pad recompute. */
    static void tick() {
        if (console == null) return;
        Minecraft mc = Minecraft.getInstance();
        // With the world gone, play is dropped without telling the server or pushing input. Only
        // the cursor capture is undone.
        if (mc.player == null || mc.level == null) {
            captureMouse(false);
            console = null;
            return;
        }
        ticks++;
        // During the grace ticks stillHolding is never consulted, so a seat not yet showing this
        // player does not end play at once.
        if (ticks > (console.isHandheld() ? HANDHELD_GRACE_TICKS : GRACE_TICKS) && !stillHolding()) {
            leave(false);
            return;
        }
        // onKey ignores events while a screen is open, so releases there are never seen. Clearing
        // avoids keys stuck down after the screen closes.
        if (mc.screen != null && !PRESSED.isEmpty()) PRESSED.clear();   // an inventory etc. opened: drop held keys
        controls = controlSet();
        // Track the seat's loadout, including light-gun swaps and mouse install/remove mid-session.
        boolean nowGun = holdsGun(), nowMouse = holdsMouse();
        // Re-apply the big-view cursor state when the loadout changed, when Minecraft grabbed the cursor
        // while it should be free, or when a screen opened while the cursor was captured.
        if (nowGun != gun || nowMouse != mouse
                || bigView && (gun || mouse) && mc.screen == null && mc.mouseHandler.isMouseGrabbed()
                || mouseCaptured && mc.screen != null) {
            gun = nowGun;
            mouse = nowMouse;
            // Calling setBigView with true re-applies grab, release and capture for the new
            // loadout. With the big view closed, only the flags are updated.
            if (bigView) setBigView(true);
        }
        if (capturing()) {
            // Gamepad polling and its leave and toggle buttons are handled only while capturing,
            // so they are inert behind a screen.
            Gamepads.poll();                                    // poll the gamepad once per tick
            if (Gamepads.leavePressed()) {
                leave(true);
                return;
            }
            if (Gamepads.bigViewPressed()) setBigView(!bigView);
        }
        recompute();
        pushInput();
    }

    /** Key events. Only act with no Minecraft screen open. */
    public static boolean onKey(int key, int scancode, int action) {
        if (!capturing()) return false;
        Minecraft mc = Minecraft.getInstance();
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            // Every ESC action is consumed but only the press leaves, so neither the release nor a
            // repeat reaches Minecraft and opens the pause menu.
            if (action == GLFW.GLFW_PRESS) leave(true);
            return true;                                 // ESC only ever exits play mode
        }
        if (walking()) {
            // Controller walking: keys stay with Minecraft, except the big-view toggle.
            if (isBigViewKey(key, scancode)) {
                if (action == GLFW.GLFW_PRESS) setBigView(!bigView);
                return true;
            }
            return false;
        }
        // Function keys (F1/F5, F3-combos, screenshot...) always pass through to the game.
        if (ClientCompat.isFunctionKey(key)) return false;
        // Chat, command and player-list keys pass through to the game.
        if (ClientCompat.matches(mc.options.keyChat, key, scancode)
                || ClientCompat.matches(mc.options.keyCommand, key, scancode)
                || ClientCompat.matches(mc.options.keyPlayerList, key, scancode))
            return false;
        if (isBigViewKey(key, scancode)) {
            if (action == GLFW.GLFW_PRESS) setBigView(!bigView);
            return true;
        }
        // Everything else is ours: presses and repeats count as held, releases let go; Minecraft never sees them.
        press(ClientCompat.key(key, scancode), action != GLFW.GLFW_RELEASE);
        return true;
    }

    private static boolean isBigViewKey(int key, int scancode) {
        var bound = CartridgeKeys.bigView();
        // An unbound toggle key never matches.
        return bound != InputConstants.UNKNOWN
                && bound.equals(ClientCompat.key(key, scancode));
    }

    /** Mouse button events. Only act with no Minecraft screen open. */
    public static boolean onMouseButton(int button, int action) {
        if (!capturing()) return false;
        // Controller walking: swallow all mouse buttons without forwarding them.
        if (walking()) return true;
        // Forward every button press/release to the controller's mouse/gun just like a pad button.
        press(InputConstants.Type.MOUSE.getOrCreate(button), action != GLFW.GLFW_RELEASE);
        return true;
    }

    /** Swallow scroll while playing, so it can't scroll the Minecraft hotbar behind play mode. */
    public static boolean onScroll() {
        return capturing();
    }

    private static long id(InputConstants.Key key) {
        // The key type's ordinal goes in the high 32 bits and the code in the low 32, so keyboard
        // key 0 and mouse button 0 differ. The mask stops a negative code from sign-extending over
        // the type bits.
        return ((long) key.getType().ordinal() << 32) | (key.getValue() & 0xffffffffL);
    }

    private static void press(InputConstants.Key key, boolean down) {
        if (down) PRESSED.add(id(key)); else PRESSED.remove(id(key));
        recompute();
        pushInput();
    }

    /**
     * Recompute the controller word from held keys and mouse buttons, plus the gamepad while input is captured.
     */
    private static void recompute() {
        boolean pad = capturing();                          // gamepad merges in only while driving the view
        if (gun) {
            updateAim();
            InputConstants.Key f = CartridgeKeys.fire();
            // The trigger is the fire key, either mouse button, or the gamepad fire while
            // capturing.
            boolean trig = (f != InputConstants.UNKNOWN && PRESSED.contains(id(f)))
                    || PRESSED.contains(id(InputConstants.Type.MOUSE.getOrCreate(0)))
                    || PRESSED.contains(id(InputConstants.Type.MOUSE.getOrCreate(1)))
                    || (pad && Gamepads.fire());
            // Pulling the trigger off-screen is still reported, just without a position.
            buttons = aim != null ? LightGun.encode(aim[0], aim[1], trig) : LightGun.offscreen(trig);
            return;
        }
        if (mouse) {
            // Mouse buttons count only on the big view while capturing; motion is sent separately by moveMouse.
            boolean drive = bigView && pad;
            // Motion is always 0 here, because moveMouse sends deltas separately.
            buttons = Mouse.encode(0, 0, drive && PRESSED.contains(id(InputConstants.Type.MOUSE.getOrCreate(0))),
                    drive && PRESSED.contains(id(InputConstants.Type.MOUSE.getOrCreate(1))));
            return;
        }
        if (controls == ControlSet.PIXELON_64) {
            buttons = n64Input(pad);
            return;
        }
        ControlProfile profile = CartridgeConfig.client().controls(controls);
        // This local shadows the field, which is written once at the end so a half-built word is
        // never visible.
        int buttons = pad ? Gamepads.buttons(controls, profile) : 0;   // gamepad layer off while a menu is up
        for (ControlSet.Button b : controls.buttons())
            if (pressed(profile.key(b.name()))) buttons |= b.bits();
        PlayMode.buttons = buttons;
    }

    /** Build the N64 pad word: mapped buttons plus the analog stick, taken from the gamepad's left stick
     *  unless the keyboard stick keys are held. */
    private static int n64Input(boolean pad) {
        ControlProfile profile = CartridgeConfig.client().controls(ControlSet.PIXELON_64);
        int buttons = pad ? Gamepads.buttons(ControlSet.PIXELON_64, profile) : 0;
        // With no capture the stick rests at centre (0, 0).
        float[] stick = pad ? Gamepads.leftStick() : new float[2];
        int kx = 0, ky = 0;
        for (ControlSet.Button b : ControlSet.PIXELON_64.buttons()) {
            if (!pressed(profile.key(b.name()))) continue;
            switch (b.name()) {
                case "stick_up" -> ky--;
                case "stick_down" -> ky++;
                case "stick_left" -> kx--;
                case "stick_right" -> kx++;
                default -> buttons |= b.bits();
            }
        }
        if (kx != 0 || ky != 0) {
            // Keyboard stick keys are normalised to unit length. Up plus right gives (0.707,
            // -0.707), not (1, -1). Opposing keys cancel, and the gamepad stick is kept.
            float len = (float) Math.sqrt(kx * kx + ky * ky);
            stick = new float[]{kx / len, ky / len};
        }
        return N64Pad.encode(buttons, stick[0], stick[1]);
    }

    private static boolean pressed(String keyName) {
        var b = CartridgeKeys.key(keyName);
        return b != InputConstants.UNKNOWN && PRESSED.contains(id(b));
    }

    /**
     * Aim for the light gun: in the big view, the mouse position maps into the picture (only over the picture,
     * else off-screen). Otherwise the aim comes from the TVs in view within range; with no view,
     * {@code aim} is null.
     */
    private static void updateAim() {
        Minecraft mc = Minecraft.getInstance();
        ConsoleView view = ClientConsoles.view(console);
        if (bigView) {
            // Physical cursor pixels are converted to GUI pixels. An x of 1200 on a 1920-wide
            // window at GUI width 960 gives 600.
            double gx = mc.mouseHandler.xpos() * mc.getWindow().getGuiScaledWidth() / mc.getWindow().getScreenWidth();
            double gy = mc.mouseHandler.ypos() * mc.getWindow().getGuiScaledHeight() / mc.getWindow().getScreenHeight();
            double u = (gx - VIEW[0]) / VIEW[2];
            double v = (gy - VIEW[1]) / VIEW[3];
            // Half-open ranges keep u*WIDTH below WIDTH. VIEW[2] > 0 rejects the layout before the
            // first render.
            aim = VIEW[2] > 0 && u >= 0 && u < 1 && v >= 0 && v < 1
                    ? new int[]{(int) (u * LightGun.WIDTH), (int) (v * LightGun.HEIGHT)} : null;
        } else {
            aim = view == null ? null : LightGunAim.aim(view.tvs, range());
        }
    }

    /** The light-gun range from the server-synced config. */
    private static double range() {
        return CartridgeConfig.synced().lightGunRange;
    }

    /** Send the current controller word to the console's emulator for this port. */
    private static void pushInput() {
        if (console == null) return;
        ConsoleView view = ClientConsoles.view(console);
        if (view != null && view.instance() != null) view.instance().setInput(port, buttons);
    }

    /** Draw the big-screen overlay and the hint line (called from the HUD render hook). */
    static void renderHud(GuiGraphics g) {
        if (console == null) return;
        Minecraft mc = Minecraft.getInstance();
        int sw = g.guiWidth(), sh = g.guiHeight();
        if (bigView) {
            ConsoleView cv = ClientConsoles.view(console);
            ResourceLocation pipTex = cv == null ? null : cv.picture();
            // The view takes VIEW_HEIGHT of the screen height, border included; the width follows the picture's aspect.
            int h = Math.round(sh * VIEW_HEIGHT) - 2 * BORDER;
            // At h = 394 the 4:3 fallback width is 525, POCKETRON_ADVANCE is 591 (3:2), and other
            // handhelds are 437 (10:9).
            int w = !console.isHandheld()
                    ? (int) Math.round(h * (cv != null ? cv.pictureAspect() : 4.0 / 3.0))
                    : cv != null && cv.kind == ConsoleKind.POCKETRON_ADVANCE ? h * 3 / 2
                    : h * 10 / 9;
            int gx = (sw - w) / 2, gy = (sh - h) / 2;
            VIEW[0] = gx;
            VIEW[1] = gy;
            VIEW[2] = w;
            VIEW[3] = h;

            frame(g, gx - BORDER, gy - BORDER, w + 2 * BORDER, h + 2 * BORDER);
            g.fill(gx, gy, gx + w, gy + h, 0xFF000000);               // black behind the picture
            // A linked view holds one half of the picture per port; draw this port's half.
            if (pipTex != null && linkedView())
                GuiDraw.blit(g, pipTex, gx, gy, w, h, port, 0f, 1, 1, 2, 1);
            else if (pipTex != null)
                GuiDraw.blit(g, pipTex, gx, gy, w, h, 0f, 0f, 1, 1, 1, 1);
            // Corner tag while a game is paused.
            if (cv != null && cv.paused()) GuiDraw.text(g, mc.font, Component.translatable("cartridge_mod.tv.paused"), gx + 4, gy + 4, 0xFFFFFFFF, true);
            // Status text from the view, with a loading bar while loading.
            Component mtext = cv == null ? null : cv.message();
            if (mtext != null) {
                // The dimmed strip behind the text is drawn only over a picture.
                int cy = gy + h / 2;
                if (pipTex != null) g.fill(gx, cy - 16, gx + w, cy - 2, 0xA0000000);
                GuiDraw.centered(g, mc.font, mtext, gx + w / 2, cy - 12, 0xFFFFFFFF);
                // -1 marks no bar; only the LOADING state shows progress.
                float prog = cv.state() == ConsoleView.State.LOADING ? cv.progress() : -1f;
                if (prog >= 0f) {
                    int bw = w / 2;
                    // The bar is half the picture width and centred, and its filled length is bw *
                    // prog.
                    g.fill(gx + w / 2 - bw / 2, cy + 2, gx + w / 2 + bw / 2, cy + 6, 0xFF404040);
                    g.fill(gx + w / 2 - bw / 2, cy + 2, gx + w / 2 - bw / 2 + Math.round(bw * prog), cy + 6, 0xFFFFFFFF);
                }
            }
        }
        // Recomputing per frame lets the aim follow the cursor at frame rate, not only on ticks.
        if (gun) {                                                // keep the aim fresh between ticks
            recompute();
            pushInput();
        }
        if (mouseCaptured) moveMouse();                          // mouse play warps its OS cursor to centre

        // The N64 layout refreshes its gamepad state every frame.
        if (controls == ControlSet.PIXELON_64 && capturing()) {
            Gamepads.refresh();
            recompute();                                         // must also push the refreshed mask
            pushInput();
        }

        // Instructions sit above the big view.
        Component text;
        if (gun) text = Component.translatable("cartridge_mod.play.hint_gun", CartridgeKeys.bigViewName());
        else if (mouse) text = Component.translatable("cartridge_mod.play.hint_mouse", CartridgeKeys.bigViewName());
        else if (walking()) text = Component.translatable("cartridge_mod.play.hint_walk", mc.player.getMainHandItem().getHoverName(), CartridgeKeys.bigViewName());
        else if (console.isHandheld()) text = Component.translatable("cartridge_mod.play.hint_handheld", mc.player.getMainHandItem().getHoverName(), CartridgeKeys.bigViewName());
        else text = Component.translatable("cartridge_mod.play.hint", port + 1, CartridgeKeys.bigViewName());
        int tw = mc.font.width(text);
        // The hint sits about a quarter of the way into the free top margin. A 480-high GUI gives
        // (480 - 408) / 4 - 4 = 14, with 2 as the floor.
        int ty = Math.max(2, (sh - Math.round(sh * VIEW_HEIGHT)) / 4 - 4);
        GuiDraw.text(g, mc.font, text, (sw - tw) / 2, ty, 0xFFFFFFFF, true);
    }

    /** The border: black outline, grey housing, white top/left + shadow bottom/right edges, dark/white inner ring beside the screen. */
    private static void frame(GuiGraphics g, int x, int y, int w, int h) {
        int x1 = x + w, y1 = y + h;
        g.fill(x, y, x1, y1, 0xFF000000);                         // black outline
        g.fill(x + 1, y + 1, x1 - 1, y1 - 1, 0xFFC6C6C6);        // grey bezel
        g.fill(x + 1, y + 1, x1 - 2, y + 3, 0xFFFFFFFF);          //   top highlight
        g.fill(x + 1, y + 1, x + 3, y1 - 2, 0xFFFFFFFF);          //   left highlight
        g.fill(x + 2, y1 - 3, x1 - 1, y1 - 1, 0xFF555555);        //   bottom shadow
        g.fill(x1 - 3, y + 2, x1 - 1, y1 - 1, 0xFF555555);        //   right shadow
        // The ring is inset by BORDER, so it traces the picture edge.
        int rx = x + BORDER, ry = y + BORDER, rx1 = x1 - BORDER, ry1 = y1 - BORDER;  // dark/white ring beside the screen
        g.fill(rx - 1, ry - 1, rx1, ry, 0xFF373737);
        g.fill(rx - 1, ry - 1, rx, ry1, 0xFF373737);
        g.fill(rx, ry1, rx1 + 1, ry1 + 1, 0xFFFFFFFF);
        g.fill(rx1, ry, rx1 + 1, ry1 + 1, 0xFFFFFFFF);
    }
}
