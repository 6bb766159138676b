/*
 * Checks that a handheld playing in hand draws its live game picture onto the item model. Recorder
 * stands in for both the buffer source and the vertex consumer and logs each render type
 * requested, each vertex and each u coordinate, so the screen and cable renderers can be inspected
 * without drawing. The test plays a Game Boy cart in a colour Pocketron, checks the icon model ids
 * and that they bake, and samples the item's texture before and after Start. It then links a
 * second Pocketron in the off hand and checks that both items show one shared texture, split into
 * halves. offhandAllowed is reset in finally.
 */
package com.torrivio.cartridge.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.item.CartridgeComponents;
import com.torrivio.cartridge.item.CartridgeItems;
import com.torrivio.cartridge.item.HandheldItem;
import com.torrivio.cartridge.item.HandheldState;
import com.torrivio.cartridge.item.Handhelds;
import com.torrivio.cartridge.rom.GameBoyTestRom;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** J22: a Pocketron playing in hand draws its live picture on the item; a linked pair shows a half each. */
class PlayRenderTest {
    /** What a renderer asked for: render types and, per vertex, its u coordinate. */
    static final class Recorder implements MultiBufferSource, VertexConsumer {
        /**
         * One entry per getBuffer call: the hand screen must ask exactly once and the GUI context
         * not at all.
         */
        final List<RenderType> types = new ArrayList<>();
        /**
         * The u of every setUv call; their minimum and maximum give the horizontal slice of the
         * texture a screen shows.
         */
        final List<Float> us = new ArrayList<>();
        int vertices;

        /**
         * Returns itself, so every vertex call the renderer makes is logged by this recorder.
         */
        public VertexConsumer getBuffer(RenderType type) { types.add(type); return this; }
        public VertexConsumer addVertex(float x, float y, float z) { vertices++; return this; }
        public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        public VertexConsumer setUv(float u, float v) { us.add(u); return this; }
        public VertexConsumer setOverlay(int overlay) { return this; }
        public VertexConsumer setLight(int light) { return this; }
        public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }

    /**
     * A fresh recorder and an identity pose for each call, so two screens never share logs.
     */
    static Recorder screen(ItemStack stack, ItemDisplayContext context) {
        Recorder r = new Recorder();
        HandheldRenderer.renderScreen(stack, context, new PoseStack(), Draw.of(r));
        return r;
    }

    static int[] centre(PlaySetup s, ResourceLocation texture) {
        GlStateManager.Image img = GlStateManager.image(s.mc.getTextureManager().getTexture(texture).getId());
        // Byte offset of the pixel at the middle row, a quarter of the way across: for 160×144
        // that is (72·160 + 40)·4 = 46240. In a 320-wide paired texture this point falls in the
        // left half.
        int i = (img.height() / 2 * img.width() + img.width() / 4) * 4;
        return new int[] {img.rgba()[i] & 0xFF, img.rgba()[i + 1] & 0xFF, img.rgba()[i + 2] & 0xFF};
    }

    @Test
    void handheldDrawsItsLivePicture() {
        try (PlaySetup s = PlaySetup.start("play-render")) {
            ItemStack cart = s.burn(GameBoyTestRom.build(), "GB");
            s.playInHand(CartridgeItems.POCKETRON_COLOR.get(), cart.copy());
            s.tick(20);
            ItemStack held = s.mc.player.getMainHandItem();
            // The "#standalone" variant suffix is stripped so only the model id is compared.
            assertEquals("cartridge_mod:item/pocketron_color_icon", String.valueOf(ItemIcons.modelFor(held, true)).replace("#standalone", ""));
            assertNull(ItemIcons.modelFor(held, false), "in hand the handheld keeps its own model");
            assertEquals("cartridge_mod:item/cartridge_pocketron_dual", String.valueOf(ItemIcons.modelFor(cart, false)).replace("#standalone", ""));
            assertEquals("cartridge_mod:item/cartridge_pocketron_dual_icon", String.valueOf(ItemIcons.modelFor(cart, true)).replace("#standalone", ""));
            // Only models with a file bake: every one the mod registers has its file, an id without one stays missing.
            ModelManager models = s.mc.getModelManager();
            ModelResourceLocation noFile = ModelResourceLocation.standalone(Cartridge.id("item/no_file"));
            // An id with no model file must bake to the missing model, while every id
            // ItemIcons.models() lists must bake to something else.
            models.bake(Set.of(noFile));
            assertSame(models.getMissingModel(), models.getModel(noFile));
            ItemIcons.models().forEach(id -> assertNotSame(models.getMissingModel(), models.getModel(ModelResourceLocation.standalone(id)), id::toString));
            assertTrue(screen(held, ItemDisplayContext.GUI).types.isEmpty(), "no screen on icons");

            Recorder hand = screen(held, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND);
            assertEquals(1, hand.types.size());
            // Eight vertices are one quad emitted twice, once per winding, so the screen shows
            // from both sides.
            assertEquals(8, hand.vertices, "the screen quad, both windings");
            ResourceLocation texture = hand.types.get(0).texture();
            assertTrue(PlayOnTvTest.isRed(centre(s, texture)));
            PlayMode.onKey(GLFW.GLFW_KEY_ENTER, 28, GLFW.GLFW_PRESS);
            // Polls the texture every tick until the centre turns green, up to 5000 ticks.
            assertTrue(s.tickUntil(() -> PlayOnTvTest.isGreen(centre(s, texture)), 5000), "the item's texture follows the game");
            PlayMode.onKey(GLFW.GLFW_KEY_ENTER, 28, GLFW.GLFW_RELEASE);

            // Linked with a second Pocketron in the off hand (the dev self-test's one-player pair).
            HandheldItem.offhandAllowed = true;
            var player = s.game.player();
            ItemStack other = new ItemStack(CartridgeItems.POCKETRON.get());
            // The second handheld gets its own state with a new random UUID, and a copy of the
            // same cartridge as its contents.
            CartridgeComponents.HANDHELD.set(other, new HandheldState(UUID.randomUUID(), false, 0));
            CartridgeComponents.setContents(other, List.of(cart.copy()));
            player.setItemSlot(EquipmentSlot.OFFHAND, other);
            // Both carriers are the same player: the one-player pair the comment above describes.
            Handhelds.link(player, player.getMainHandItem(), player, player.getOffhandItem());
            s.tick(1);
            ConsoleView linked = s.awaitPlaying();
            assertNotNull(linked.linkedCarts);
            s.tick(10);
            Recorder main = screen(s.mc.player.getMainHandItem(), ItemDisplayContext.FIRST_PERSON_RIGHT_HAND);
            Recorder off = screen(s.mc.player.getOffhandItem(), ItemDisplayContext.FIRST_PERSON_LEFT_HAND);
            assertEquals(main.types.get(0).texture(), off.types.get(0).texture(), "one picture for the pair");
            // The main hand samples u from 0 to 0.5 and the off hand from 0.5 to 1 of one texture
            // 320 wide, which is two 160-wide pictures side by side.
            assertEquals(List.of(0f, 0.5f), List.of(main.us.stream().min(Float::compare).get(), main.us.stream().max(Float::compare).get()));
            assertEquals(List.of(0.5f, 1f), List.of(off.us.stream().min(Float::compare).get(), off.us.stream().max(Float::compare).get()));
            assertEquals(320, GlStateManager.image(s.mc.getTextureManager().getTexture(main.types.get(0).texture()).getId()).width());

            // The cable runs between the pair's carriers: here one player, so it has no length and draws nothing.
            Recorder cords = new Recorder();
            // With both ends on one player, the cable asks for the white texture once but emits no
            // vertices.
            LinkCords.render(new PoseStack(), Draw.of(cords), s.mc.player.position(), 1f);
            assertEquals(List.of(ClientConsoles.whiteTexture()), cords.types.stream().map(RenderType::texture).toList());
            assertEquals(0, cords.vertices);
        } finally {
            // Runs even when an assertion fails, so offhand use is never left enabled.
            HandheldItem.offhandAllowed = false;
        }
    }
}
