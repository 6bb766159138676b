package com.torrivio.cartridge.client;

import com.torrivio.cartridge.block.DisplayBlock;
import com.torrivio.cartridge.block.Screen;
import com.torrivio.cartridge.emu.LightGun;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

/**
 * A light gun held up to a TV screen somewhere in the world.
 *
 * <p>The sight is a ray cast from the camera. The ray is intersected with the plane
 * every {@link DisplayBlock} draws its picture onto, and lands only inside the
 * picture itself.
 *
 * <p>Only a screen without a problem counts, and of several only the one nearest
 * along the ray.
 */
final class LightGunAim {

    private LightGunAim() {}

    /**
     * @return the screen-space pixel the gun is pointed at, or null when it points
     *         at nothing: no TV within {@code range}, off the edge of every picture,
     *         or a TV standing the far side of a wall.
     */
    static int[] aim(List<BlockPos> tvs, double range) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return null;
        }
        Vec3 origin = ClientCompat.cameraPosition();
        Vector3fc look = ClientCompat.cameraForward();
        Vec3 dir = new Vec3(look.x(), look.y(), look.z());

        // This keeps the nearest ray distance so far, so the closest screen along the ray wins.
        double best = Double.MAX_VALUE;
        int[] hit = null;
        for (BlockPos tv : tvs) {
            Screen screen = DisplayBlock.screenAt(mc.level, tv);
            if (screen == null || screen.problem() != null) {
                continue;
            }
            // Too far away from the player
            if (mc.player.position().distanceToSqr(screen.center()) > range * range) {
                continue;
            }
            // fit holds the picture inside the screen: its offset along right and down, then its
            // extent along each.
            double[] fit = screen.picture();
            Vec3 p0 = screen.origin()
                    .add(screen.right().scale(fit[0]))
                    .add(screen.down().scale(fit[1]));
            Vec3 pu = screen.right().scale(fit[2]);
            Vec3 pv = screen.down().scale(fit[3]);
            Vec3 normal = screen.normal();

            double facing = normal.dot(dir);
            // A ray nearly parallel to the plane would divide by almost zero.
            if (Math.abs(facing) < 1.0E-9) {
                continue; // shooting parallel to the glass
            }
            // t is the distance along the ray in lengths of dir, and it is compared directly with
            // range.
            double t = normal.dot(p0.subtract(origin)) / facing;
            if (t <= 0 || t > range || t >= best) {
                continue; // behind you, out of reach, or behind a nearer hit
            }
            // The camera has to be in front of the screen
            if (normal.dot(origin.subtract(p0)) <= 0) {
                continue;
            }
            Vec3 hitPos = origin.add(dir.scale(t));
            // Projecting onto each edge and dividing by its squared length gives a fraction from 0
            // to 1 across the picture.
            double u = hitPos.subtract(p0).dot(pu) / pu.lengthSqr();
            double v = hitPos.subtract(p0).dot(pv) / pv.lengthSqr();
            // The upper bound is half-open, so the pixel index below stays under WIDTH and HEIGHT.
            if (u < 0 || u >= 1 || v < 0 || v >= 1) {
                continue; // past the edge of the picture
            }
            // A wall between gun and screen blocks the shot
            if (blocked(origin, hitPos)) {
                continue;
            }
            best = t;
            // For example, u = 0.5 truncates to pixel WIDTH / 2.
            hit = new int[] { (int) (u * LightGun.WIDTH), (int) (v * LightGun.HEIGHT) };
        }
        return hit;
    }

    private static boolean blocked(Vec3 from, Vec3 to) {
        Minecraft mc = Minecraft.getInstance();
        // The ray stops at 98% of the way so it does not hit the block the picture sits on.
        Vec3 stop = from.add(to.subtract(from).scale(0.98)); // stop just short of the glass
        BlockHitResult wall = mc.level.clip(new ClipContext(from, stop, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, mc.player));
        // Display blocks never count as walls, so a screen in front of another does not block the
        // shot.
        return wall.getType() == HitResult.Type.BLOCK
                && DisplayBlock.of(mc.level.getBlockState(wall.getBlockPos())) == null;
    }
}
