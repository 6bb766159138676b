package com.torrivio.cartridge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.torrivio.cartridge.block.CrtTvBlock;
import com.torrivio.cartridge.block.DisplayBlock;
import com.torrivio.cartridge.block.FlatscreenTvBlock;
import com.torrivio.cartridge.block.Screen;
import com.torrivio.cartridge.blockentity.TvBlockEntity;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Draws the content plane of console-backed TV screens: the picture, status text, loading bar and
 * the power-on / power-off transitions.
 */
public class TvRenderer extends CartridgeBlockEntityRenderer<TvBlockEntity> {
    /** Content-plane unit width. The in-world screen is this many units wide by 8. */
    private static final float UNIT_WIDTH = 10f;
    /** Content-plane unit height; the in-world screen is this many units tall. */
    private static final float UNIT_HEIGHT = 8f;
    /** Offset of the content plane in front of the screen face. */
    private static final float LIFT = 0.05f;
    /** Power-on warm-up length (ns) for a CRT. */
    private static final long WARM_UP = 500_000_000L;
    /** CRT collapse power-off length (ns). */
    private static final long COLLAPSE = 600_000_000L;
    /** Flat fade power-on / power-off length (ns). */
    private static final long FADE = 250_000_000L;
    private final Font font;

    public TvRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    /**
     * Anything other than a CRT or flatscreen TV block may be drawn while its own block is off
     * screen.
     */
    @Override
    protected boolean drawsOffScreen(@Nullable TvBlockEntity tv) {
        // A null entity is treated like a non-TV block and may be drawn while off screen.
        return tv == null
                || !(tv.getBlockState().getBlock() instanceof CrtTvBlock)
                        && !(tv.getBlockState().getBlock() instanceof FlatscreenTvBlock);
    }

    /**
     * A screen can span many blocks, so the host block is unioned with the slightly inflated screen
     * plane.
     */
    @Override
    public AABB getRenderBoundingBox(TvBlockEntity tv) {
        BlockPos pos = tv.getBlockPos();
        if (tv.getLevel() == null) return new AABB(pos);
        Screen screen = DisplayBlock.screenAt(tv.getLevel(), pos);
        if (screen == null) return new AABB(pos);
        // The right and down edge vectors are used at full length here, so the far corner is the
        // whole screen's opposite corner, not one block away.
        Vec3 far = screen.origin().add(screen.right()).add(screen.down());
        return new AABB(pos).minmax(new AABB(screen.origin(), far).inflate(0.1));
    }

    /** Renders only screens that are tied to a console. */
    @Override
    public void draw(
            TvBlockEntity tv,
            float partialTick,
            PoseStack pose,
            Draw buffers,
            int light,
            int overlay) {
        BlockPos consolePos = tv.console();
        if (consolePos == null) return;
        if (tv.getLevel() == null) return;
        Screen screen = DisplayBlock.screenAt(tv.getLevel(), tv.getBlockPos());
        if (screen == null) return;
        drawScreen(consolePos, screen, tv.getBlockPos(), pose, buffers);
    }

    /**
     * Render (or not) the content for one screen, tied to the console at {@code consolePoint}.
     */
    public void drawScreen(BlockPos consolePoint, Screen screen, BlockPos pos, PoseStack pose, Draw buffers) {
        // No client view for this console means nothing is drawn, including any power-off
        // animation.
        ConsoleView view = ClientConsoles.view(consolePoint);
        if (view == null) return;
        boolean crt = screen.style() == Screen.Style.CRT;
        ConsoleView.State state = view.state();
        long now = System.nanoTime();

        // Off and finished powering down: show nothing.
        if (state == ConsoleView.State.OFF
                && view.sinceOff(now) >= (crt ? COLLAPSE : FADE)) return;

        // Width and height are in block pixels, since the pose is scaled by 1/16 below.
        float w = (float) screen.width() * 16f;
        float h = (float) screen.height() * 16f;
        // The smaller ratio wins, so a 10 by 8 grid of units always fits. For a 3 by 2 screen, w =
        // 48 and h = 32, so unit = min(4.8, 4) = 4.
        float unit = Math.min(w / UNIT_WIDTH, h / UNIT_HEIGHT);

        // Every return path after this push must pop, including the early power-off return.
        pose.pushPose();
        // Screen-local basis at the content-plane depth (front face pushed out by LIFT).
        Vec3 o = screen.origin();
        Vec3 r = screen.right().normalize();
        Vec3 d = screen.down().normalize();
        Vec3 n = screen.normal();
        // The pose starts at the block's corner, so the screen origin is made relative to that
        // position.
        pose.translate(o.x - pos.getX(), o.y - pos.getY(), o.z - pos.getZ());
        // JOML takes this constructor column by column, so local x runs along right, y along down
        // and z along the normal.
        pose.last().pose().mul(new Matrix4f(
                (float) r.x, (float) r.y, (float) r.z, 0,
                (float) d.x, (float) d.y, (float) d.z, 0,
                (float) n.x, (float) n.y, (float) n.z, 0,
                0, 0, 0, 1));
        pose.scale(1f / 16f, 1f / 16f, 1f / 16f);
        // Applied after the 1/16 scale, so the lift is 0.05 pixels, or 0.003125 of a block.
        pose.translate(0, 0, LIFT);

        int full = LightTexture.FULL_BRIGHT;
        // The picture rect, fitted to the view's picture aspect (fractions of the screen).
        double[] fit = screen.picture(view.pictureAspect());
        // fit[0] and fit[1] give the picture's offset and fit[2] and fit[3] give its size, all as
        // fractions, scaled here to pixels.
        float px = (float) fit[0] * w, py = (float) fit[1] * h;
        float pw = (float) fit[2] * w, ph = (float) fit[3] * h;

        if (state == ConsoleView.State.OFF) {
            // The early return above keeps t below 1 while a power-off animation is still running.
            float t = (float) view.sinceOff(now) / (crt ? COLLAPSE : FADE);
            if (crt) collapse(pose, buffers, view.lastPicture(), t, w, h, px, py, pw, ph, full);
            else fadeOut(pose, buffers, view.lastPicture(), t, w, h, px, py, pw, ph, full);
            pose.popPose();
            return;
        }

        // Power-on warm-up: a CRT swells from a flat scan line to the full screen.
        float warm = Math.min(1f, (float) view.sinceOn(now) / (crt ? WARM_UP : FADE));
        if (crt && warm < 1f) {
            // The screen reaches full height halfway through the warm-up. The 0.02 floor keeps a
            // visible scan line at t = 0.
            float open = Math.max(0.02f, Math.min(1f, warm * 2f));
            pose.translate(0, h / 2f, 0);
            pose.scale(1f, open, 1f);
            pose.translate(0, -h / 2f, 0);
        }

        // This is read after the warm-up squash, so every quad below is squashed with it. Text
        // uses the pose too, so it is squashed as well.
        Matrix4f ent = pose.last().pose();
        ResourceLocation white = ClientConsoles.whiteTexture();
        // A configuration problem replaces the console's message and is always shown in the error
        // colour.
        Component text = screen.problem() != null ? screen.problem() : view.message();
        boolean isError = screen.problem() != null || state == ConsoleView.State.ERROR;

        if (screen.problem() != null) {
            // A configuration problem supersedes the content entirely.
            quad(buffers, white, ent, 0, 0, w, h, 0f, 0x000000, 255, full);
        } else {
            ResourceLocation picture = view.picture();
            switch (state) {
                case STARTING -> quad(buffers, ClientConsoles.staticTexture(), ent,
                        0, 0, w, h, 0f, 0xB0B0B0, 255, full);
                case PLAYING, GLITCH -> {
                    // Black backing over the whole screen; the picture is inset to the fitted rect.
                    quad(buffers, white, ent, 0, 0, w, h, 0f, 0x000000, 255, full);
                    if (picture != null) {
                        quad(buffers, picture, ent, px, py, pw, ph, 0.02f, 0xFFFFFF, 255, full);
                    }
                }
                // Any other state draws no backing.
                case LOADING, ERROR, BLACK -> quad(buffers, white, ent, 0, 0, w, h, 0f, 0x000000, 255, full);
                default -> { }
            }
        }

        // Only the loading state shows a progress bar.
        float progress = -1f;
        // A negative value means no bar is drawn. It also stops the text from being moved up.
        if (screen.problem() == null && state == ConsoleView.State.LOADING) progress = view.progress();

        // Dark band behind a message shown over the playing picture.
        if (text != null && screen.problem() == null && state == ConsoleView.State.PLAYING) {
            // The band is 2.4 units tall and centred on the middle of the screen. At depth 0.3 it
            // sits under the text at 0.34.
            quad(buffers, white, ent, 0, h / 2f - 1.2f * unit, w, 2.4f * unit, 0.3f, 0x000000, 255, full);
        }
        if (view.paused() && screen.problem() == null) {
            corner(pose, buffers, Component.translatable("cartridge_mod.tv.paused"), px, py, unit, full);
        }

        if (text != null) {
            text(pose, buffers, text, isError ? 0xFFFF6060 : 0xFFFFFFFF, full, w, h, unit,
                    progress >= 0 ? -unit : 0f);
        }

        if (progress >= 0) {
            // The bar is 7 units wide and centred. Its top is one unit below the middle, which is
            // why the text is moved up a unit while it shows.
            float bw = 7f * unit, bh = 0.6f * unit, bx = (w - bw) / 2f, by = h / 2f + unit;
            quad(buffers, white, ent, bx, by, bw, bh, 0.3f, 0x404040, 255, full);
            // The fill width scales with progress, so 0.5 fills 3.5 units.
            quad(buffers, white, ent, bx, by, bw * progress, bh, 0.35f, 0xFFFFFF, 255, full);
        }

        // Power-on overlay fading out over the warm-up: white on a CRT, black on a flatscreen.
        if (warm < 1f) {
            // At depth 0.4 this covers everything, including text. For example, warm 0.25 gives
            // alpha 191.
            if (crt) quad(buffers, white, ent, 0, 0, w, h, 0.4f, 0xFFFFFF,
                    Math.round(255 * (1f - warm)), full);
            else quad(buffers, white, ent, 0, 0, w, h, 0.4f, 0x000000,
                    Math.round(255 * (1f - warm)), full);
        }

        pose.popPose();
    }

    /** Emulated CRT collapse: settle to a bright flat line, then fade it out. t runs 0..1. */
    private static void collapse(PoseStack pose, Draw buffers, ResourceLocation picture, float t,
                                  float w, float h, float px, float py, float pw, float ph, int full) {
        float sy, sx, white, fade;
        // The stages are: t from 0 to 0.25, the height shrinks to 0.02 while turning white; up to
        // 0.5, the width shrinks to 0.03; after that, everything fades.
        if (t < 0.25f) { sy = 1f - 0.98f * (t / 0.25f); sx = 1f; white = t / 0.25f; fade = 1f; }
        else if (t < 0.5f) { sy = 0.02f; sx = 1f - 0.97f * ((t - 0.25f) / 0.25f); white = 1f; fade = 1f; }
        else { sy = 0.02f; sx = 0.03f; white = 1f; fade = 1f - (t - 0.5f) / 0.5f; }

        ResourceLocation solid = ClientConsoles.whiteTexture();
        Matrix4f m = pose.last().pose();
        // Dark backing, fading out in the last stage.
        quad(buffers, solid, m, 0, 0, w, h, 0f, 0x000000, Math.round(255f * Math.min(1f, fade * 2f)), full);

        pose.pushPose();
        // The scale is about the screen's centre, so the line shrinks toward the middle.
        pose.translate(w / 2f, h / 2f, 0);
        pose.scale(sx, sy, 1f);
        pose.translate(-w / 2f, -h / 2f, 0);
        m = pose.last().pose();
        int a = Math.round(255f * fade);
        // Once fully white, the opaque white quad above hides the picture, so it is not drawn.
        if (picture != null && white < 1f) quad(buffers, picture, m, px, py, pw, ph, 0.02f, 0xFFFFFF, a, full);
        quad(buffers, solid, m, px, py, pw, ph, 0.03f, 0xFFFFFF, Math.round(a * white), full);
        pose.popPose();
    }

    /** Flat fade-out: the last frame dimming away. */
    private static void fadeOut(PoseStack pose, Draw buffers, ResourceLocation picture, float t,
                                 float w, float h, float px, float py, float pw, float ph, int full) {
        Matrix4f m = pose.last().pose();
        int a = Math.round(255 * (1f - t));
        quad(buffers, ClientConsoles.whiteTexture(), m, 0, 0, w, h, 0f, 0x000000, a, full);
        if (picture != null) quad(buffers, picture, m, px, py, pw, ph, 0.02f, 0xFFFFFF, a, full);
    }

    /** An axis-aligned quad in screen space. */
    private static void quad(Draw buffers, ResourceLocation texture, Matrix4f m,
                             float x, float y, float width, float height, float z, int rgb, int alpha, int light) {
        VertexConsumer vc = buffers.getBuffer(CartridgeRenderTypes.text(texture));
        // rgb is packed as 0xRRGGBB with no alpha byte. Alpha comes separately.
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // The corners run top-left, bottom-left, bottom-right, top-right. UVs map the whole
        // texture, with v growing down the screen.
        vc.addVertex(m, x, y, z).setColor(r, g, b, alpha).setUv(0, 0).setLight(light);
        vc.addVertex(m, x, y + height, z).setColor(r, g, b, alpha).setUv(0, 1).setLight(light);
        vc.addVertex(m, x + width, y + height, z).setColor(r, g, b, alpha).setUv(1, 1).setLight(light);
        vc.addVertex(m, x + width, y, z).setColor(r, g, b, alpha).setUv(1, 0).setLight(light);
    }

    /** A small corner tag (PAUSED) overlaid on the picture. */
    private void corner(PoseStack pose, Draw buffers, Component text,
                        float px, float py, float unit, int light) {
        float ts = unit / 20f;
        pose.pushPose();
        // This is inset 0.6 units from the picture's top-left, at the same depth as the centred
        // text.
        pose.translate(px + 0.6f * unit, py + 0.6f * unit, 0.34f);
        pose.scale(ts, ts, ts);
        buffers.text(font, text, 0, 0, 0xFFFFFFFF, true,
                pose.last().pose(), Font.DisplayMode.POLYGON_OFFSET, light);
        pose.popPose();
    }

    /**
     * Wraps the message to the screen width, centring each line about the screen's middle, moved
     * vertically by dy.
     */
    private void text(PoseStack pose, Draw buffers, Component message,
                       int color, int light, float w, float h, float unit, float dy) {
        float ts = unit / 12f;
        // The wrap width is in font units and leaves half a unit of margin on each side. For w =
        // 48 and unit = 4, ts is 1/3 and wrap is 132.
        int wrap = (int) ((w - unit) / ts);
        List<FormattedCharSequence> lines = font.split(message, wrap);
        pose.pushPose();
        // Push the text fractionally off the content plane to avoid z-fighting.
        pose.translate(w / 2f, h / 2f + dy, 0.34f);
        pose.scale(ts, ts, ts);
        // Each line is 9 font units tall, and this centres the block, so 3 lines start at -13.5.
        float y = -lines.size() * 9 / 2f;
        for (FormattedCharSequence line : lines) {
            buffers.text(font, line, -font.width(line) / 2f, y, color, false,
                    pose.last().pose(), Font.DisplayMode.POLYGON_OFFSET, light);
            y += 9;
        }
        pose.popPose();
    }
}
