package com.torrivio.cartridge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.torrivio.cartridge.item.CartridgeItems;
import com.torrivio.cartridge.item.HandheldItem;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Draws a handheld's screen onto the item model.
 */
public final class HandheldRenderer {

    /**
     * A handheld's screen: the picture it shows, where it sits and which part of the picture it uses.
     *
     * @param rect where on the model the screen sits, in model pixels:
     *             [minX, minY, maxX, maxY, depth]
     */
    public record Screen(ResourceLocation picture, float[] rect, float u0, float u1) {}

    /**
     * The four handhelds' screens, in model pixels.
     *
     * <p>Order: minX, minY, maxX, maxY, depth
     */
    private static final float[] BRICK = { 5.75f, 9.2f, 10.25f, 13.25f, 9.17f },
                                 COLOR = { 5.75f, 8.95f, 10.25f, 13f, 9.17f},
                                 ADVANCE = { 5.6f, 6.6f, 10.4f, 9.8f, 9.17f },
                                 ADVANCE_SP = { 5.6f, 10.1f, 10.4f, 13.3f, 8.67f };

    /**
     * BRICK is the placement for any handheld other than the three checked below.
     */
    private HandheldRenderer() {}

    /** What a handheld turned on is showing: its cartridge, or where it is linked. */
    @Nullable
    public static Screen screen(ItemStack stack) {
        if (!(stack.getItem() instanceof HandheldItem)) {
            return null;
        }
        ConsoleView view = ClientConsoles.handheldView(stack);
        if (view == null) {
            return null;
        }
        ResourceLocation picture = view.picture();
        if (picture == null) {
            return null;
        }
        // The colour and advance handhelds have their own screen placement
        float[] r = stack.is(CartridgeItems.POCKETRON_COLOR.get()) ? COLOR
                : stack.is(CartridgeItems.POCKETRON_ADVANCE.get()) ? ADVANCE
                : stack.is(CartridgeItems.POCKETRON_ADVANCE_SP.get()) ? ADVANCE_SP : BRICK;
        int side = ClientConsoles.linkSide(stack);
        // A negative side shows the whole picture. Otherwise side n shows the nth half of its
        // width: side 1 gives u 0.5 to 1.0.
        float u0 = side < 0 ? 0 : side * 0.5f;
        float u1 = side < 0 ? 1 : u0 + 0.5f;
        return new Screen(picture, r, u0, u1);
    }

    /** Put the handheld's screen in view. */
    public static void renderScreen(ItemStack stack, ItemDisplayContext context, PoseStack pose, Draw buffers) {
        // No screen on inventory icons
        if (context == ItemDisplayContext.GUI) {
            return;
        }
        Screen screen = screen(stack);
        if (screen != null) {
            // Nothing is drawn when the handheld has no view or its view has no picture.
            quad(pose.last().pose(), buffers.getBuffer(CartridgeRenderTypes.text(screen.picture())), screen);
        }
    }

    /** The screen as a quad drawn from both sides. */
    public static void quad(Matrix4f m, VertexConsumer v, Screen screen) {
        float[] r = screen.rect();
        // Model pixels are sixteenths of a block. For example, minX 5.75 becomes 0.359.
        float x0 = r[0] / 16f, y0 = r[1] / 16f, x1 = r[2] / 16f, y1 = r[3] / 16f, z = r[4] / 16f;
        float u0 = screen.u0(), u1 = screen.u1();
        // Full-bright so the screen shows in the dark
        int light = LightTexture.FULL_BRIGHT;
        // Both windings, so the screen shows from either side
        v.addVertex(m, x0, y1, z).setColor(255, 255, 255, 255).setUv(u0, 0).setLight(light);
        v.addVertex(m, x0, y0, z).setColor(255, 255, 255, 255).setUv(u0, 1).setLight(light);
        v.addVertex(m, x1, y0, z).setColor(255, 255, 255, 255).setUv(u1, 1).setLight(light);
        v.addVertex(m, x1, y1, z).setColor(255, 255, 255, 255).setUv(u1, 0).setLight(light);
        // These are the same four corners in reverse order, giving the face that points the other
        // way.
        v.addVertex(m, x1, y1, z).setColor(255, 255, 255, 255).setUv(u1, 0).setLight(light);
        v.addVertex(m, x1, y0, z).setColor(255, 255, 255, 255).setUv(u1, 1).setLight(light);
        v.addVertex(m, x0, y0, z).setColor(255, 255, 255, 255).setUv(u0, 1).setLight(light);
        v.addVertex(m, x0, y1, z).setColor(255, 255, 255, 255).setUv(u0, 0).setLight(light);
    }
}
