package com.torrivio.cartridge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.torrivio.cartridge.block.ConsoleBlock;
import com.torrivio.cartridge.block.DisplayBlock;
import com.torrivio.cartridge.blockentity.ConsoleBlockEntity;
import com.torrivio.cartridge.emu.ConsoleKind;
import com.torrivio.cartridge.item.CartridgeItems;
import com.torrivio.cartridge.item.PocketronAdapterItem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Renders everything a console adds to its block model, in the console's world-facing frame:
 * the inserted cartridge, AV cables running to every linked display, pad cables running to the
 * player holding the pad (or to the floor when nobody holds it), and a highlight over the zone
 * under the cursor.
 */
public class ConsoleRenderer extends CartridgeBlockEntityRenderer<ConsoleBlockEntity> {
    /**
     * How much bigger each zone's highlight is drawn than the zone itself, in block pixels per side.
     */
    private static final float GROW = 0.2f;

    /** AV cable colours in port order: yellow (video), white (audio), red (audio). */
    public static final int[] AV_COLORS = {0xE8C020, 0xF0F0F0, 0xC82828};

    /** AV jack X along the console top (block pixels). */
    private static final float[] AV_X = {9f, 8f, 7f};
    /** Height and depth of the console-top AV jacks (block pixels). */
    private static final float CONSOLE_JACK_Y = 0.8f;
    private static final float CONSOLE_JACK_Z = 13f;

    /** AV and cord cable radius (blocks). */
    public static final float CABLE_RADIUS = 0.012f;
    public static final float CORD_RADIUS = 0.009f;
    private static final int CORD_COLOR = 0x2A2A2A;
    private static final int SEGMENTS = 20;
    private static final float CART_SCALE = 0.65f;
    private static final float FLAT_X = 9.5f;
    private static final float FLAT_FLOOR = 1.5f;
    private static final float FLAT_FRONT = 3.4f;
    private static final float FLAT_SCALE = 0.70f;
    private static final float ADAPTER_SLOT = 12.25f;
    private static final float GAME_BOY_CART_BOTTOM = 3f;
    private static final float INNER_SCALE = 0.75f;

    public ConsoleRenderer(BlockEntityRendererProvider.Context ctx) {}

    // The default box is one block square, but a console also carries cables to TVs across the
    // room, so it is drawn even when the block itself is off screen.
    @Override
    protected boolean drawsOffScreen(@Nullable ConsoleBlockEntity be) {
        return true;
    }

    public int getViewDistance() {
        // Ninety-six blocks, so cables to distant displays stay visible as the block itself falls
        // out of range.
        return 96;
    }

    @Override
    public AABB getRenderBoundingBox(ConsoleBlockEntity be) {
        // Nine blocks around the console covers floor pads and held pads nearby. Each linked
        // display widens the box so its cable is not culled.
        AABB box = new AABB(be.getBlockPos()).inflate(9);
        for (BlockPos tv : be.tvs()) box = box.minmax(new AABB(tv));
        return box;
    }

    @Override
    public void draw(ConsoleBlockEntity be, float partialTick, PoseStack pose, Draw buffers,
            int packedLight, int packedOverlay) {
        Level level = be.getLevel();
        if (level == null) return;

        BlockPos pos = be.getBlockPos();
        Direction facing = be.getBlockState().getValue(HorizontalDirectionalBlock.FACING);

        // The console's AV leg: jacks along the top, one set to every linked display.
        for (BlockPos tvPos : be.tvs()) {
            BlockState state = level.getBlockState(tvPos);
            // Any display block takes the AV leg, not just the TV.
            DisplayBlock display = DisplayBlock.of(state);
            if (display == null) continue;
            for (int p = 0; p < AV_COLORS.length; p++) {
                Vec3 from = model(pos, facing, AV_X[p], CONSOLE_JACK_Y, CONSOLE_JACK_Z);
                Vec3 to = display.jack(level, tvPos, state, p, from);
                cable(buffers, pose, level, pos, from, to, AV_COLORS[p], CABLE_RADIUS);
            }
        }

        Minecraft mc = Minecraft.getInstance();
        // Every console kind drawn here needs an entry in LOOKS. Its ports and floor arrays need
        // at least be.ports() rows, or indexing them below fails.
        Look look = LOOKS.get(be.blockKind());
        float[][] jacks = look.ports();
        float[][] coils = look.floor();

        // The Pixelon holds its cartridge lying flat on top.
        if (be.blockKind() == ConsoleKind.PIXELON
                && !be.cartridge().isEmpty()) {
            pose.pushPose();
            pose.translate(0.5, 0, 0.5);
            // Rotates about the block centre so model pixels follow the console's facing.
            pose.mulPose(Axis.YP.rotationDegrees(180 - facing.toYRot()));
            pose.translate(-0.5, 0, -0.5);
            pose.translate(FLAT_X / 16f, 0.1375f, 14.5f / 32f);
            pose.mulPose(Axis.XP.rotationDegrees(-90f));
            pose.scale(FLAT_SCALE, FLAT_SCALE, FLAT_SCALE);
            buffers.item(be.cartridge(), ItemDisplayContext.NONE, packedLight, packedOverlay, pose,
                    level, 0);
            pose.popPose();
        }

        // A console with a slot holds the cartridge upright, sunk into the slot.
        if (look.slot() != null && !be.cartridge().isEmpty()) {
            // The slot offset below, worked for the Super Pixelon (top 4.25, sink 2.5, cartBottom
            // 3.5): y = 1.75/16 + (0.5 - 3.5/16) * 0.65 ≈ 0.109 + 0.183 = 0.292 blocks.
            Slot slot = look.slot();
            pose.pushPose();
            pose.translate(0.5, 0, 0.5);
            pose.mulPose(Axis.YP.rotationDegrees(180 - facing.toYRot()));
            pose.translate(-0.5, 0, -0.5);
            // Sink the scaled cartridge so its bottom sits below the slot's top.
            pose.translate(slot.x() / 16f,
                    (slot.top() - slot.sink()) / 16f
                            + (0.5f - slot.cartBottom() / 16f) * CART_SCALE,
                    slot.z() / 16f);
            pose.mulPose(Axis.YP.rotationDegrees(180));
            pose.scale(CART_SCALE, CART_SCALE, CART_SCALE);
            buffers.item(be.cartridge(), ItemDisplayContext.NONE, packedLight, packedOverlay, pose,
                    level, 0);
            // A cartridge inside an adapter is drawn smaller, in the adapter's own slot.
            ItemStack inner =
                    PocketronAdapterItem.isAdapter(be.cartridge())
                            ? PocketronAdapterItem.cartridge(be.cartridge())
                            : ItemStack.EMPTY;
            if (!inner.isEmpty()) {
                // These offsets are in the adapter's frame, already scaled by CART_SCALE. The
                // second comes after the inner scale, so it moves only 0.3125 * 0.75 ≈ 0.234 in
                // that frame.
                pose.translate(0, 0.265625f, 0);
                pose.scale(INNER_SCALE, INNER_SCALE, INNER_SCALE);
                pose.translate(0, 0.3125f, 0);
                buffers.item(
                        inner, ItemDisplayContext.NONE, packedLight, packedOverlay, pose, level, 0);
            }
            pose.popPose();
        }

        for (int port = 0; port < be.ports(); port++) {
            ItemStack pad = be.padItem(port);
            if (pad.isEmpty()) continue;

            Vec3 socket = model(pos, facing, jacks[port][0], jacks[port][1], jacks[port][2]);
            UUID holderId = be.holder(port);
            // A holder who is offline or not loaded on this client resolves to null. Such a pad is
            // drawn on the floor as if not held.
            Player holder = holderId == null ? null : level.getPlayerByUUID(holderId);

            if (holder == null) {
                // Not held: the pad lies on the floor in front, with a short cord.
                Vec3 grip = model(pos, facing, coils[port][0], coils[port][1], coils[port][2]);
                cable(buffers, pose, level, pos, socket, grip, CORD_COLOR, CORD_RADIUS);

                pose.pushPose();
                // grip is a world position, and the pose origin is the block's corner.
                pose.translate(
                        grip.x - pos.getX(), grip.y - pos.getY(), grip.z - pos.getZ());
                pose.mulPose(Axis.YP.rotationDegrees(180 - facing.toYRot()));
                pose.mulPose(Axis.XP.rotationDegrees(90));
                pose.scale(0.45f, 0.45f, 0.45f);
                // Light comes from the pad's own block, not the console's, since the pad lies
                // outside it.
                buffers.item(pad, ItemDisplayContext.FIXED, ClientCompat.lightAt(level, BlockPos.containing(grip)),
                        OverlayTexture.NO_OVERLAY, pose, level, port);
                pose.popPose();
            } else {
                // Held: the cable runs to a point in front of the holder's body, in first person as well.
                float bodyYaw = Mth.rotLerp(partialTick, holder.yBodyRotO, holder.yBodyRot);
                Vec3 base = holder.getPosition(partialTick);
                // Minecraft yaw 0 faces +Z, so the forward vector is (-sin, 0, cos).
                Vec3 facingDir = new Vec3(-Mth.sin(bodyYaw * Mth.DEG_TO_RAD), 0, Mth.cos(bodyYaw * Mth.DEG_TO_RAD));
                boolean gun = pad.is(CartridgeItems.LIGHT_GUN.get());
                Vec3 eyes = base.add(0, holder.isCrouching() ? 0.85 : 1.10, 0);
                // A light gun sits farther out than a pad, 0.55 against 0.42 blocks.
                Vec3 grip = eyes.add(facingDir.scale(gun ? 0.55 : 0.42));

                cable(buffers, pose, level, pos, socket, grip, CORD_COLOR, CORD_RADIUS);

                // The local first-person player has no third-person model drawn; skip the in-hand
                // item then, the cable arriving at the body is enough.
                boolean firstPerson = holder == mc.player && mc.options.getCameraType().isFirstPerson();
                if (!firstPerson) {
                    pose.pushPose();
                    pose.translate(grip.x - pos.getX(), grip.y - pos.getY(), grip.z - pos.getZ());
                    // This uses the same 180-minus-yaw convention as the block facing, so the item
                    // faces the way the body does.
                    pose.mulPose(Axis.YP.rotationDegrees(180 - bodyYaw));
                    if (gun) {
                        // A light gun is held muzzle forward.
                        pose.mulPose(Axis.YP.rotationDegrees(90));
                    } else {
                        // A gamepad held at the chest, tilted up.
                        pose.mulPose(Axis.YP.rotationDegrees(180));
                        pose.mulPose(Axis.XP.rotationDegrees(55));
                    }
                    pose.scale(0.4f, 0.4f, 0.4f);
                    buffers.item(pad, ItemDisplayContext.FIXED, ClientCompat.lightAt(level, BlockPos.containing(grip)),
                            OverlayTexture.NO_OVERLAY, pose, level, port);
                    pose.popPose();
                }
            }
        }

        highlight(be, facing, pose, buffers);
    }

    /** A point in model pixels, rotated into the block's world frame. */
    public static Vec3 model(BlockPos pos, Direction facing, float px, float py, float pz) {
        return DisplayBlock.point(pos, facing, px, py, pz);
    }

    /** A tube from a to b (world positions) whose middle sags a little, so it reads as a cable. */
    public static void cable(Draw buffers, PoseStack pose, Level level,
            BlockPos origin, Vec3 a, Vec3 b, int rgb, float radius) {
        var vc = buffers.getBuffer(
                CartridgeRenderTypes.entityCutoutNoCull(ClientConsoles.whiteTexture()));
        Vec3 d = b.subtract(a);
        double len = d.length();
        // The cable direction is divided by len below, so a zero-length cable is skipped.
        if (len < 0.001) return;

        // Longer cables hang lower, up to a cap.
        double sag = Math.min(1.0, 0.04 + 0.07 * len);

        Vec3 dir = d.scale(1.0 / len);
        Vec3 side = dir.cross(new Vec3(0, 1, 0));
        // A vertical cable is parallel to world up, so the cross product is zero. Any horizontal
        // axis works as the side then.
        if (side.lengthSqr() < 1e-6) side = new Vec3(1, 0, 0);
        side = side.normalize().scale(radius);
        // Side and up are both perpendicular to the cable and radius long. The two crossed quads
        // per segment read as a round tube.
        Vec3 up = side.cross(dir).normalize().scale(radius);

        int lightA = ClientCompat.lightAt(level, BlockPos.containing(a));
        int lightB = ClientCompat.lightAt(level, BlockPos.containing(b));
        // rgb is 0xRRGGBB. Alpha is always forced opaque.
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int bl = rgb & 0xFF;
        PoseStack.Pose last = pose.last();

        Vec3 previous = a;
        for (int i = 1; i <= SEGMENTS; i++) {
            double t = i / (double) SEGMENTS;
            // 4t(1-t) is 0 at both ends and 1 at t = 0.5, so the ends stay on the jacks and the
            // middle drops by the full sag.
            Vec3 p = a.add(d.scale(t)).add(0, -sag * 4 * t * (1 - t), 0);
            float t0 = (i - 1) / (float) SEGMENTS;
            float t1 = (float) t;
            // Light fades from the light at one end to the light at the other. It ignores blocks
            // the cable passes through.
            int b0 = lerpLight(lightA, lightB, t0);
            int b1 = lerpLight(lightA, lightB, t1);
            // Each segment is two flat strips at right angles rather than a closed tube. The
            // no-cull render type shows both faces of each strip.
            for (Vec3 face : new Vec3[] {side, up}) {
                vertex(vc, last, origin, previous.add(face), r, g, bl, b0);
                vertex(vc, last, origin, previous.subtract(face), r, g, bl, b0);
                vertex(vc, last, origin, p.subtract(face), r, g, bl, b1);
                vertex(vc, last, origin, p.add(face), r, g, bl, b1);
            }
            previous = p;
        }
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose last, BlockPos origin, Vec3 position, int r, int g, int b,
            int light) {
        // The pose is in the console block's local frame, so world positions are shifted by the
        // block origin.
        vc.addVertex(last.pose(), (float) (position.x - origin.getX()), (float) (position.y - origin.getY()),
                        (float) (position.z - origin.getZ()))
                .setColor(r, g, b, 0xFF)
                .setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(last, 0, 1, 0);
    }

    /**
     * Block and sky light are packed into one int, so each is interpolated on its own. Lerping the
     * packed value would bleed one field into the other.
     */
    private static int lerpLight(int a, int b, float t) {
        int block = Math.round(
                Mth.lerp(t, LightTexture.block(a), LightTexture.block(b)));
        int sky = Math.round(
                Mth.lerp(t, LightTexture.sky(a), LightTexture.sky(b)));
        return LightTexture.pack(block, sky);
    }

    /** Highlight of the console's zone under the cursor, when not playing. */
    private static void highlight(ConsoleBlockEntity be, Direction facing, PoseStack pose, Draw buffers) {
        Minecraft mc = Minecraft.getInstance();
        if (!(mc.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK
                || !hit.getBlockPos().equals(be.getBlockPos())
                || PlayMode.isPlaying(be.getBlockPos())) return;

        if (!(be.getBlockState().getBlock() instanceof ConsoleBlock console)) return;
        // hit() maps the cursor to a zone of this layout. modelBox returns null when there is no
        // zone to highlight.
        float[] zone = console.layout().modelBox(console.layout().hit(hit, facing));
        if (zone == null) return;

        pose.pushPose();
        pose.translate(0.5, 0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(180 - facing.toYRot()));
        pose.translate(-0.5, 0, -0.5);
        float px = 1 / 16f;
        // GROW is in pixels per side. A zone from 2 to 6 px is drawn from 1.8 to 6.2 px.
        AABB box = new AABB((zone[0] - GROW) * px, (zone[1] - GROW) * px, (zone[2] - GROW) * px,
                (zone[3] + GROW) * px, (zone[4] + GROW) * px, (zone[5] + GROW) * px);
        // pulse swings between 0 and 1 with a period of about 1.13 s, so the fill alpha moves
        // between 0.25 and 0.45.
        float pulse = 0.5f + 0.5f * (float) Math.sin(Util.getMillis() / 180.0);
        CartridgeRenderTypes.filledBox(pose, buffers, box, 1.0f, 0.95f, 0.60f, 0.25f + 0.20f * pulse);
        CartridgeRenderTypes.outlineBox(pose, buffers, box, 1.0f, 1.0f, 1.0f, 0.90f);
        pose.popPose();
    }

    private record Look(float[][] floor, float[][] ports, @Nullable Slot slot) {}
    private record Slot(float x, float z, float top, float sink, float cartBottom) {}

    /** Each machine's floor spots for loose pads, pad jacks and cartridge slot, in model pixels. */
    private static final Map<ConsoleKind, Look> LOOKS = Map.of(
            ConsoleKind.PIXELON, new Look(
                    new float[][]{{6f, 0.3f, -2.5f}, {0.5f, 0.3f, -2.5f}},
                    new float[][]{{4.25f, 0.75f, 2.8f}, {2.75f, 0.75f, 2.8f}},
                    null),
            ConsoleKind.SUPER_PIXELON, new Look(
                    new float[][]{{13.5f, 0.3f, -2.5f}, {8f, 0.3f, -2.5f}},
                    new float[][]{{12.25f, 1.1f, 2.8f}, {10.25f, 1.1f, 2.8f}},
                    new Slot(8f, 9f, 4.25f, 2.5f, 3.5f)),
            ConsoleKind.VORTEX_DRIVE, new Look(
                    new float[][]{{13.5f, 0.3f, -2.5f}, {8f, 0.3f, -2.5f}},
                    new float[][]{{11.9f, 1.1f, 2.8f}, {9.9f, 1.1f, 2.8f}},
                    new Slot(8f, 8.75f, 4f, 2.5f, 2.5f)),
            // Four pads in a row.
            ConsoleKind.PIXELON_64, new Look(
                    new float[][]{{15f, 0.3f, -2.5f}, {10.5f, 0.3f, -2.5f}, {6f, 0.3f, -2.5f}, {1.5f, 0.3f, -2.5f}},
                    new float[][]{{11f, 1.1f, 2.8f}, {9f, 1.1f, 2.8f}, {7f, 1.1f, 2.8f}, {5f, 1.1f, 2.8f}},
                    new Slot(8f, 9.25f, 4.25f, 2.5f, 4f)));
}
