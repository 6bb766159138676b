package com.torrivio.cartridge.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The link cable between two linked consoles, running between whoever holds them.
 *
 * <p>Player models have no hands, so the cable runs from a point alongside each of them.
 */
final class LinkCords {

    /**
     * This is an RGB colour with no alpha.
     */
    private static final int GREY = 0x6E6E76;
    /**
     * The radius is in blocks.
     */
    private static final float RADIUS = 0.010f;

    private LinkCords() {}

    /** Draw every link cable in view. */
    static void render(PoseStack pose, Draw buffers, Vec3 camera, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // The cables are drawn relative to the block the camera is in
        BlockPos origin = BlockPos.containing(camera);
        pose.pushPose();
        // The pose is shifted to the camera block's corner, and cable() receives that same origin,
        // so the points it draws are relative to it.
        pose.translate(origin.getX() - camera.x, origin.getY() - camera.y, origin.getZ() - camera.z);

        for (ConsoleView view : ClientConsoles.linkViews()) {
            if (view.carrier == null || view.carrier2 == null) {
                continue; // both holders have to be known
            }
            ConsoleRenderer.cable(buffers, pose, mc.level, origin,
                    hands(view.carrier, partialTick), hands(view.carrier2, partialTick),
                    GREY, RADIUS);
        }
        // This pop matches the push above, so the caller's pose is left as it was.
        pose.popPose();
    }

    /** Roughly where a player is holding something, following their body rotation. */
    private static Vec3 hands(Player player, float partialTick) {
        // rotLerp blends the rotation across the wrap at 360. A yaw of 0 faces +Z.
        float yaw = (float) Math.toRadians(Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot));
        Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // At yaw 0 this gives -X, the player's right when facing +Z.
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        // For a 1.8-block-tall player, the point is 0.99 above the feet, 0.35 ahead and 0.15 to
        // the right.
        return player.getPosition(partialTick)
                .add(0, player.getBbHeight() * 0.55, 0)
                .add(forward.scale(0.35))
                .add(right.scale(0.15));
    }
}
